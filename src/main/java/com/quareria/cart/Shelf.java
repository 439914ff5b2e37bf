/*
 * Holds the live state of one shelf on a board, as public fields that other code reads and writes
 * directly. It keeps the shelf's position, its product, its quantity and a set of weight, tare,
 * gain and offset readings. The offset is the only value that is private.
 */
package com.quareria.cart;

class Shelf {
	public int port;
	public char row;
	public int column;
	public int qty;
	public int id;
	public int product_id;
	public boolean changed=false;
	public int weight;

	public int last_known_qty=-1;
	public int original_gain;
	public int original_offset;
	public int last_weight;
	public int first_weight;
	public int item_electronic_weight;
	
	public int proposed_offset;
	public int taken_qty;
	public boolean inAutoOffset;
	public int last_drift_weight=0;
	
	public boolean wasZero;

	public int employee_weight;
	public int tare;
	public int offset_diff;
	public int offset_starting_point;
	public int snapshot_weight;
	public boolean afterScan;
	public boolean send_offsets=false;
	public int gain;
	/**
	 * Because this field is private, every write goes through setOffset, so in debug mode
	 * _offset_demo always matches the last value written.
	 */
	private int _offset;
	public int offset_tare;
	public boolean debugMode;
	public int _offset_demo;
	public Polpo polpo=null; 
	public int order=0;
	public int creation_order=0;
	public boolean calibrate;
	public int calibrating_weight;
	public int offSessionChanges=0;
	public long offSessionChangesTime=0;
	public int scale_weight=200;
	public int scale_read=0;
	public boolean first_time=true;
	public int noise_level;
	public boolean send_offset_tare;
	public int demo_items_weight;
	
	int getOffset()
	{
		return _offset;
	}
	
	// In debug mode the offset is also kept in _offset_demo
	void setOffset(int offset)
	{
		if(debugMode)
			_offset_demo=offset;
		_offset=offset;
	};

}
