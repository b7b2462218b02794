/*
 * Builds key/value messages on an Android Bundle and turns them to and from text. Setters return
 * this so calls chain, e.g. new RssBundle("x").keyvalue("a",1).toJson(). The event methods such as
 * onStart or onError each drop the current Bundle and start a fresh one whose "adapter" entry
 * names the event. Anything set before them is lost, so extra fields must be added afterwards.
 * parseJson and keyvalue(JSONObject) turn JSON into typed Bundle entries, while toJson and
 * toString turn the Bundle back into text.
 */
package com.obsalin.core;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RssBundle {
    /**
     * Replaced, not cleared, by every event method, so a Bundle taken earlier from getBundle keeps
     * its old contents.
     */
    Bundle bundle = new Bundle();

    public RssBundle() {
    }
    /**
     * Same as new RssBundle().adapter(adapter): the only entry is "adapter".
     */
    public RssBundle(String adapter) {
        adapter(adapter);
    }

    public boolean has(String key){return bundle.containsKey(key);}

    public RssBundle keyvalue(String key, String value){
        bundle.putString(key,value);
        return this;
    }
    /**
     * Each entry goes through keyvalue(String, String), so a null map value is stored as a null
     * string rather than skipped.
     */
    public RssBundle keyvalue(Map<String,String> map){
        for (String k:map.keySet()) {
            keyvalue(k,map.get(k));
        }
        return this;
    }
    /**
     * String.valueOf turns values into text and null into "null", so 3 is stored as "3" and reads
     * back through getString.
     */
    public RssBundle keyvalue(String key,Object value){
        bundle.putString(key,String.valueOf(value));
        return this;
    }
    /**
     * Entries from b overwrite same-named ones here, and this object keeps its own Bundle.
     */
    public RssBundle keyvalue(Bundle b){
        bundle.putAll(b);
        return this;
    }
    /**
     * On malformed text the JSONException goes to onError, which replaces everything, so the
     * result holds only adapter=onError and the parser's message.
     */
    public RssBundle parseJson(String dictString) {
        try {
            keyvalue(new JSONObject(dictString));
        } catch (JSONException e) {onError(e);}
        return this;
    }

    public String getString(String key) {
        // Bundle returns the default "" both for a missing key and for one stored as another type,
        // so an int put by keyvalue(JSONObject) reads back as "".
        return bundle.getString(key,"");
    }

    /**
     * Every value is written as a string, escaped as JSON needs, e.g. adapter=onProgress,
     * progress=50 gives {"adapter":"onProgress","progress":"50"}. Key order is whatever the
     * Bundle's key set yields.
     */
    public String toJson() {
        Set<String> keys = bundle.keySet();
        List<String> lists = new ArrayList<>();
        for (String key:keys) {
            lists.add(JSONObject.quote(key)+":"+JSONObject.quote(String.valueOf(bundle.get(key))));
        }
        return "{"+ TextUtils.join(",",lists)+"}";
    }


    /**
     * Entry types follow the Java class org.json produced for each value.
     * {"n":5,"big":5000000000,"f":1.5,"ok":true,"s":"x"} gives an int, a long, a double, a boolean
     * and a string. Anything else, such as a nested object or array, falls to default and is
     * stored as its string form.
     */
    public RssBundle keyvalue(JSONObject jsondict){
        for (Iterator it = jsondict.keys(); it.hasNext();) {
            String key=(String)it.next();
            Log.v("getName()", jsondict.opt(key).getClass().getName());
            try{
                // Stripping "java.lang." leaves bare names for the built-in wrappers; classes from
                // other packages keep their full name and so never match a case.
                switch (jsondict.opt(key).getClass().getName().replace("java.lang.",""))
                {
                    case "Integer":
                        bundle.putInt(key, jsondict.getInt(key));
                        break;
                    case "Long":
                        bundle.putLong(key, jsondict.getLong(key));
                        break;
                    case "Double":
                        bundle.putDouble(key, jsondict.getDouble(key));
                        break;
                    case "Boolean":
                        bundle.putBoolean(key, jsondict.getBoolean(key));
                        break;
                    default:
                        bundle.putString(key, jsondict.getString(key));
                }
            }
            catch(Exception e)
            {
                // A failure on one key is only printed, and the loop goes on with the remaining
                // keys.
                e.printStackTrace();
            }
        }
        return this;
    }

    public RssBundle adapter(String adapter){
        bundle.putString("adapter",adapter);
        return this;
    }


    /**
     * The event methods below share this pattern: a new Bundle whose only entry is adapter set to
     * the method's name, plus a progress or error field where one is taken.
     */
    public RssBundle onProgress(){
            bundle = new Bundle();
            bundle.putString("adapter","onProgress");
            return this;
        }
     public RssBundle onProgress(Integer value){
                bundle = new Bundle();
                bundle.putString("adapter","onProgress");
                // Stored as an int, so toJson gives "progress":"50" while getString("progress")
                // returns "".
                bundle.putInt("progress",value);
                return this;
            }
    public RssBundle onError(Exception e){
        bundle = new Bundle();
        bundle.putString("adapter","onError");
        // Only CRLF pairs are removed from the message; a lone \r or \n stays.
        bundle.putString("error",e.getMessage().replaceAll("\r\n",""));
        return this;
    }
     public RssBundle onStart(){
                bundle = new Bundle();
                bundle.putString("adapter","onStart");
                return this;
            }
     public RssBundle onInit(){
                    bundle = new Bundle();
                    bundle.putString("adapter","onInit");
                    return this;
                }
    public RssBundle onCancel(){
                    bundle = new Bundle();
                    bundle.putString("adapter","onCancel");
                    return this;
                }
    public RssBundle onUpFile(){
                        bundle = new Bundle();
                        bundle.putString("adapter","onUpFile");
                        return this;
                    }
    public RssBundle onStop(){
                    bundle = new Bundle();
                    bundle.putString("adapter","onStop");
                    return this;
                }
    /**
     * Unlike the Exception version, the text is stored as given, line breaks included.
     */
    public RssBundle onError(String e){
                        bundle = new Bundle();
                        bundle.putString("adapter","onError");
                        bundle.putString("error",e);
                        return this;
                    }
     public RssBundle onComplete(){
                bundle = new Bundle();
                bundle.putString("adapter","onComplete");
                return this;
            }
            public RssBundle onExit(){
                        bundle = new Bundle();
                        bundle.putString("adapter","onExit");
                        return this;
                    }
    public RssBundle onCreate(){
            bundle = new Bundle();
            bundle.putString("adapter","onCreate");
            return this;
        }
    public RssBundle onSucceed(){
                bundle = new Bundle();
                bundle.putString("adapter","onSucceed");
                return this;
            }
        public RssBundle onCompress(){
        bundle = new Bundle();
        bundle.putString("adapter","onCompress");
        return this;
    }

     /**
      * Returns the field itself, so changes through it show up here until the next event method
      * replaces the field.
      */
     public Bundle getBundle() {
            return bundle;
        }

    public RssBundle onUpload(){
        bundle = new Bundle();
        bundle.putString("adapter","onUpload");
        return this;
    }


    @Override
    public String toString() {
        // Debug form such as [adapter=onProgress, progress=50]; values are not quoted, and their
        // order follows the key set.
        Set<String> keys = bundle.keySet();
        List<String> lists = new ArrayList<>();
        for (String key:keys) {
            lists.add(key+"="+bundle.get(key));
        }
        return Arrays.toString(lists.toArray());
    }
}
