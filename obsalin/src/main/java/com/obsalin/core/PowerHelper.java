/*
 * Gates each native feature of the web adapter behind Android runtime permissions. Below API 23,
 * where permissions come with the install, each gate returns true at once. It also returns true
 * when every permission it checks is already held. Otherwise it calls
 * ActivityCompat.requestPermissions with the feature's constant as request code and returns false.
 * The answer arrives later through ObsaLinActivity.onRequestPermissionsResult, which forwards that
 * code to the adapter. The list asked for is often wider than the one checked, adding storage
 * permissions.
 */
package com.obsalin.core;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PowerHelper {
    /**
     * Points at the same Bundle object as JsAdapterHelper.jsAdapter.jsondict had at the last gate
     * call on API 23 or higher, so it still reaches those values if the adapter's field is later
     * reassigned; the gates here never set it below API 23.
     */
    public static Bundle adapterdict;

    /**
     * Distinct request codes 1 to 11, so the forwarded permission result tells which feature
     * asked; the gate methods below reuse the same names.
     */
    public static final int TakePhotos=1,ReadWriteStorage=2,RecordAudio=3,RecordVideo=4,MapSelectPoint=5,LocationListener=6,UpFile=7,WebViewUpFile=8,MapMarkerPoint=9,AppAliPayLogin=10,QRcodeScan=11;

    /**
     * TakePhotos, UpFile, WebViewUpFile and QRcodeScan all share the camera-plus-write-storage
     * check in UpFile(int) and differ only in request code.
     */
    public static boolean TakePhotos(){
        return UpFile(TakePhotos);
    }
    public static boolean UpFile(){
        return UpFile(UpFile);
    }
    public static boolean WebViewUpFile(){
        return UpFile(WebViewUpFile);
    }

    public static boolean ReadWriteStorage(){
        if (Build.VERSION.SDK_INT < 23)
            return true;
        adapterdict = JsAdapterHelper.jsAdapter.jsondict;
        // Only read access is checked, but both read and write are requested when it is missing.
        if (ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else{
            ActivityCompat.requestPermissions(JsAdapterHelper.jsAdapter.activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, ReadWriteStorage);
            return false;
        }
    }

    public static boolean RecordAudio(){
        if (Build.VERSION.SDK_INT < 23)
            return true;
        adapterdict = JsAdapterHelper.jsAdapter.jsondict;
        // The microphone is the only permission checked; when it is missing, storage is asked for
        // as well.
        if (ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else{
            ActivityCompat.requestPermissions(JsAdapterHelper.jsAdapter.activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO}, RecordAudio);
            return false;
        }
    }

    public static boolean RecordVideo(){
        if (Build.VERSION.SDK_INT < 23)
            return true;
        adapterdict = JsAdapterHelper.jsAdapter.jsondict;
        // All three must be granted to return true; if any one is missing, all four listed
        // permissions are requested under code 4, and the system prompts only for those not yet
        // held.
        if (ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else{
            ActivityCompat.requestPermissions(JsAdapterHelper.jsAdapter.activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, RecordVideo);
            return false;
        }
    }

    public static boolean AppAliPayLogin(){
        if (Build.VERSION.SDK_INT < 23)
            return true;
        adapterdict = JsAdapterHelper.jsAdapter.jsondict;
        // Phone state is the only permission for this gate, requested under code 10.
        if (ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else{
            ActivityCompat.requestPermissions(JsAdapterHelper.jsAdapter.activity, new String[]{Manifest.permission.READ_PHONE_STATE}, AppAliPayLogin);
            return false;
        }
    }

    /**
     * Shared location gate whose id is the calling feature's request code. Example: on API 26 with
     * coarse location granted but fine location denied, LocationListener() calls MapLbs(6). The &&
     * chain fails on the second check, all five listed permissions are requested with code 6, and
     * false is returned.
     */
    public static  boolean MapLbs(int id){
        if (Build.VERSION.SDK_INT < 23)
            return true;
        adapterdict = JsAdapterHelper.jsAdapter.jsondict;
        if (ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else{
            ActivityCompat.requestPermissions(JsAdapterHelper.jsAdapter.activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS}, id);
            return false;
        }
    }

    public static  boolean LocationListener(){
        return MapLbs(LocationListener);
    }
    public static boolean MapSelectPoint(){
        return MapLbs(MapSelectPoint);
    }
    public static boolean MapMarkerPoint(){
        return MapLbs(MapMarkerPoint);
    }
    /**
     * The id only picks the request code, so QRcodeScan() asks under 11 and TakePhotos() under 1
     * for the same camera and storage set.
     */
    public static boolean UpFile(int id){
        if (Build.VERSION.SDK_INT < 23)
            return true;
        adapterdict = JsAdapterHelper.jsAdapter.jsondict;
        if (ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(JsAdapterHelper.jsAdapter.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else{
            ActivityCompat.requestPermissions(JsAdapterHelper.jsAdapter.activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, id);
            return false;
        }
    }

    public static boolean QRcodeScan (){
        return UpFile(QRcodeScan);
    }

}
