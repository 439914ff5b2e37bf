/*
 * Plain product record with public mutable fields and no behaviour: ids, four category fields,
 * pricing and tax data, speech/video/photo references, six text lines defaulting to empty, and
 * nutrition facts starting null.
 */
package com.quareria.cart;

class BaseProduct {
	    public int id;
	    public int category_id;
	    public String name;
	    public String english_name;
	    public String sku;
	    public float cost;
	    public float price;
	    public int lastQty;
	    public float list_price;
	    public boolean taxable;
	    public float tax_rate;
	    public String tts_name;
	    public String video_file_name;
	    public String photoURL;
	    public int category2;
	    public int category3;
	    public int category4;
		public String line1 = "";
		public String line2 = "";
		public String line3 = "";
		public String line4 = "";
		public String line5 = "";
		public String line6 = "";
		public ProductNutritionFacts nutritionFacts = null;
}
