/*
 * Holds a product's nutrition-facts label as text, keyed by product_id. Every value is a String,
 * so number formats and units pass through unchanged, and nothing here parses or checks them. The
 * class has no methods, so whatever fills it decides which fields stay null.
 */
package com.quareria.cart;

class ProductNutritionFacts {
    public int product_id;
    public String nutritionFacts;
	public String servingSize;
	public String amountPerServing;
	public String calories1;
	public String calories2;
	public String calories3;
	public String calories4;
	public String percentDaily;
	/**
	 * The fields with a 22000 or 22500 suffix come in six pairs: total fat, cholesterol, sodium,
	 * total carbohydrate, dietary fiber and saturated fat.
	 */
	public String totalFat22000;
	public String totalFat22500;
	public String totalFatDailyValue;
	public String saturatedFatDailyValue;
	public String cholesterol22000;
	public String sodium22000;
	public String totalCarbohydrate22000;
	public String totalCarbohydrateDailyValue;
	public String cholesterolDailyValue;
	public String dietaryFiber22000;
	public String dietaryFiberDailyValue;
	public String proteinDailyValue;
	public String vitaminADailyValue;
	public String vitaminCDailyValue;
	public String calciumDailyValue;
	public String ironDailyValue;
	public String cholesterol22500;
	public String sodium22500;
	public String totalCarbohydrate22500;
	public String dietaryFiber22500;
	public String calories;
	public String dailyValue;
	/**
	 * This flag defaults to false until it is assigned.
	 */
	public boolean show_nutrition_facts;
	/**
	 * From here on, most nutrients have a Text and a Title field. Several of them also have a
	 * DailyValue field elsewhere in the class.
	 */
	public String sodiumText;
	public String sodiumTitle;
	public String totalCarbohydrateText;
	public String totalCarbohydrateTitle;
	public String transFatText;
	public String transFatTitle;
	public String transFatDailyValue;
	public String vitaminAText;
	public String vitaminATitle;
	public String calciumText;
	public String calciumTitle;
	public String totalFatText;
	public String totalFatTitle;
	public String satFat22000;
	public String satFat22500;
	public String satFat2Text;
	public String satFat2Title;
	public String sodium2Text;
	public String sodium2Title;
	public String proteinText;
	public String proteinTitle;
	public String sugarsText;
	public String sugarsTitle;
	public String ironText;
	public String ironTitle;
	public String vitaminCText;
	public String vitaminCTitle;
	public String dietaryFiberText;
	public String dietaryFiberTitle;
	public String totalFat2Text;
	public String totalFat2Title;
	public String totalCarbohydrate2Text;
	public String totalCarbohydrate2Title;
	public String cholesterolText;
	public String cholesterolTitle;
	public String saturatedFatText;
	public String saturatedFatTitle;
	public String cholesterol2Text;
	public String cholesterol2Title;
	public String dietaryFiber2Text;
	public String dietaryFiber2Title;
	public String sodiumDailyValue;
	public String sugarsDailyValue;
}
