/*
 * Parses a card-reader TLV reply that holds one byte per int, and stores a few of its values in
 * public fields that the caller reads after construction. The constructor does all the work. It
 * loads two JSON tag tables from assets, reads the contactless flag from byte 14, then walks the
 * bytes from index 15 up to len-3 in a two-state loop. In that loop each tag is tried as 3, then
 * 2, then 1 bytes wide against the tables through getTagProperties. Values of tags FFEE12, DFEF4D,
 * FF8105 and DFEE23 go into ksn, track2/track2A/track2Length and track1, and any exception ends
 * the parse silently with fields left as far as they got.
 */
package com.quareria.cart;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TLVParser {


    private Iterator<Map.Entry<String, JSONObject> > jsonTags;
    /**
     * Stays null if asset loading throws before the parse starts; otherwise it is at least the
     * empty string.
     */
    public String track2;
    /**
     * Starts empty and is replaced only when an FF8105 or DFEE23 value completes.
     */
    public String track1="";
    private JSONObject tagsjson;
    private JSONArray jsonTagsA;
    /**
     * ksn and track2A stay null unless the FFEE12 or DFEF4D value completes in the input.
     */
    public byte[] ksn,track2A;
    public int track2Length;

    public boolean contactless = false;

    /**
     * Hex-dumps bytes as two uppercase digits each, separated by spaces with no trailing space;
     * {0x0A, (byte)0xFF} gives "0A FF", and null gives the empty string.
     */
    public String printbuff(byte[] buff)
    {
        if (buff == null) return "";
        String ret = "";
        for (int i = 0; i < buff.length; i++)
        {
            String s =  String.format("%2s", Integer.toHexString(buff[i] & 0xFF)).replace(' ', '0').toUpperCase();
            ret += s + " ";
        }
        return ret.trim();
    }

    class TagProperties {
        String format;
        String name;

        TagProperties()
        {
            name = null;
        }
    }

    /**
     * Looks up a tag's hex string first by the "tag" field of each object in tags.json, then by
     * the "tag2" field of each entry in TLVs.json, and returns the format and name of the first
     * match. Entries missing a field throw inside the loops and are skipped. With no match the
     * result's name stays null, which the constructor reads as "try a shorter tag width".
     */
    private TagProperties getTagProperties(String tag)
    {
        TagProperties tp = new TagProperties();

        Iterator<String> iter = tagsjson.keys();
        while(iter.hasNext()){
            String key = iter.next();
            try{
                JSONObject jobject = tagsjson.getJSONObject(key);
                String tt = jobject.getString("tag");
                if (tt.equals(tag))
                {
                    tp.format = jobject.getString("format");
                    tp.name = jobject.getString("name");
                    return tp;
                }
            }
            catch(Exception e){
            }}

        for (int i = 0; i < jsonTagsA.length(); i++)
        {
            try {
                JSONObject jobject = jsonTagsA.getJSONObject(i);
                String tt = jobject.getString("tag");
                if ((jobject.get("tag2")!=null) && (jobject.getString("tag2").equals(tag)))
                {
                    tp.format = jobject.getString("format");
                    tp.name = jobject.getString("name");
                    break;
                }
            }
            catch(Exception e){
            }
        }
        return tp;
    }

    /**
     * Entries 0 to 14 of got are header bytes and are not parsed as TLV; only entry 14 is read
     * from them.
     */
    public TLVParser(Context context, int[] got, int len)
    {
        String s;

        contactless=false;
        try
        {
            tagsjson = new JSONObject(loadJSONFromAsset(context,"tags.json"));
            jsonTagsA = new JSONArray(loadJSONFromAsset(context,"TLVs.json"));

            int i = 15;
            int ll;
            byte b;
            String actualTag="";
            int actualTagLength=0;
            int initialTagLength = 1;
            int tlen,c1,c2,c3;
            // Holds the current tag's value bytes, counted by tagsize and reset after each
            // completed tag; a value longer than 1000 bytes throws and ends the parse through the
            // outer catch.
            int[] value=new int[1000];
            String actualValue = "";
            int tagsize = 0;
            int state = 0;//0 = waiting for tag, 1 = reading value
            TagProperties tp;

            // bit 3 of byte 14 cleared means the card was read contactless
            s =  String.format("%8s", Integer.toBinaryString(got[14] & 0xFF)).replace(' ', '0');
            System.out.println("ATTRIBUTION:"+s);
            contactless=false;
            if (s.charAt(4)=='0') contactless=true;
            else contactless=false;

            track2 = "";

            // The loop only advances while i is below len-3, so the last three entries are not
            // walked.
            tlen=len-3;
            while(i < tlen) {
                // Tries the widest tag first; if no width matches, initialTagLength ends as 1 and
                // the value is still read under that 1-byte tag.
                if (state == 0) {
                    initialTagLength = 3;
                    c1 = got[i];
                    c2 = got[i + 1];
                    c3 = got[i + 2];
                    s = String.format("%2s", Integer.toHexString(c1 & 0xFF)).replace(' ', '0').toUpperCase();
                    s += String.format("%2s", Integer.toHexString(c2 & 0xFF)).replace(' ', '0').toUpperCase();
                    s += String.format("%2s", Integer.toHexString(c3 & 0xFF)).replace(' ', '0').toUpperCase();
                    actualTag = s;    //Tag 3
                    tp = getTagProperties(s);
                    if (tp.name==null) {
                        initialTagLength = 2;
                        s = String.format("%2s", Integer.toHexString(c1 & 0xFF)).replace(' ', '0').toUpperCase();
                        s += String.format("%2s", Integer.toHexString(c2 & 0xFF)).replace(' ', '0').toUpperCase();
                        actualTag = s;    //Tag 2
                        tp = getTagProperties(s);
                        if (tp.name==null) {
                            initialTagLength = 1;
                            s = String.format("%2s", Integer.toHexString(c1 & 0xFF)).replace(' ', '0').toUpperCase();
                            actualTag = s;    //Tag 1
                            tp = getTagProperties(s);
                        }
                    }
                    if (initialTagLength == 0) return;

                    // The length byte follows the tag. If its high bit is set, the next single
                    // byte is the length instead and i moves one extra step, so 81 20 gives 32.
                    b = (byte) got[i + initialTagLength];
                    int v = b & 0xFF;
                    if ((b & (byte) 0x80) != 0) {
                        i++;
                        v = got[i + initialTagLength] & 0xFF;
                    }

                    actualTagLength = v;

                    if (actualTag.equals("E1")) {//template: skip its length and parse the nested tags
                        i++;
                        state = 0;
                        actualValue = "";
                    } else {
                        state = 1;
                        actualValue = "";
                        // After this and the loop's i++, i points at the first value byte; a
                        // 3-byte tag at 20 with its length at 23 leaves i at 24.
                        i += initialTagLength;
                    }
                } else {
                    // Each value byte is kept both as hex text and as a raw int.
                    int z = got[i] & 0xFF;
                    s =  String.format("%2s", Integer.toHexString(z)).replace(' ', '0').toUpperCase();
                    actualValue += s;
                    value[tagsize]=got[i];
                    tagsize++;

                    // Fires once the declared length is reached; only the four tags below are
                    // kept, and all others are dropped before state returns to 0.
                    if (tagsize == actualTagLength) {
                        //Now Process tags
                        if (actualTag.equals("FFEE12")) {
                            ksn = new byte[tagsize];
                            for(ll=0;ll<tagsize;ll++)
                            {
                                ksn[ll]=(byte) value[ll];
                            }
                        }
                        if (actualTag.equals("DFEF4D")) {
                            track2 = actualValue;
                            track2A = new byte[tagsize];
                            for (ll = 0; ll < tagsize; ll++) {
                                track2A[ll] = (byte) value[ll];
                            }
                            track2Length = tagsize;
                        }
                        if (actualTag.equals("FF8105")) {
                            String track = "";
                            for(ll=0;ll<tagsize;ll++) {

                                // Copying stops at the first byte equal to 193, and each byte
                                // before it becomes one char.
                                if ((value[ll]&255)==193) break;
                                track+=(char)(value[ll]&255);
                            }
                            track1 = cleanChars(track);
                        }
                        if (actualTag.equals("DFEE23")) {
                            String track = "";

                            for(ll=0;ll<tagsize && ll < len;ll++) {

                                if ((value[ll]&255)==193) break;
                                track+=(char)(value[ll]&255);
                            }
                            // Keeps 16 chars from offset 11. With fewer than 11 chars, track1
                            // keeps its earlier value; with 11 to 26, the second substring throws
                            // and track1 is left as everything from offset 11, uncleaned.
                            try {
                                track1 = track.substring(11);
                                track1 = track1.substring(0, 16);
                                track1 = cleanChars(track1);
                            }
                            catch (Exception e) {}
                        }
                        actualTag="";
                        actualValue="";
                        tagsize=0;
                        state=0;
                    }
                }
                i++;
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Reads a file under the assets folder json/ as UTF-8, sizing the buffer by available() and
     * reading once; returns null on IOException.
     */
    public String loadJSONFromAsset(Context context, String file) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("json/" + file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Keeps only chars from '0' to 'Z' in ASCII order (digits, :;<=>?@ and uppercase letters), so
     * "B123^AB cd" becomes "B123AB".
     */
    private String cleanChars(String track)
    {
        String clean="";
        for(int i=0;i<track.length();i++)
        {
            char c = track.charAt(i);
            if (c<'0' || c > 'Z') continue;
            clean+=c;
        }
        return clean.trim();
    }
}
