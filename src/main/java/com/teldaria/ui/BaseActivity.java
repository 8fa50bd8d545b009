/*
 * An Activity base that asks at runtime for the permissions in a list that are not yet granted and
 * reports the outcome through a ListCallback. The callback is kept in a field because the answer
 * arrives later in onRequestPermissionsResult under request code 1. When everything is granted,
 * whether already or after the dialog, onAllGranted is called. Otherwise onDenied gets the denied
 * permissions, onGranted gets the allowed ones, and onSomeDenied follows.
 */
package com.teldaria.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {

    private ListCallback permissionCallback;

    /**
     * 检查并申请动态权限
     * @param mPermissionList 动态权限的列
     * @param callback  回调
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void checkPermissions(String[] mPermissionList,
            ListCallback callback) {
        this.permissionCallback = callback;
        List<String> permissionRequest = new ArrayList<String>();
        // 只申请尚未授予的权限
        for (String string : mPermissionList) {
            if (checkSelfPermission(string) != PackageManager.PERMISSION_GRANTED) {
                permissionRequest.add(string);
            } 
        }
        if(!permissionRequest.isEmpty()){
            String[] permissions =  permissionRequest.toArray(new String[permissionRequest.size()]);
            requestPermissions(permissions, 1); 
        }else{
            if(callback != null)  callback.onAllGranted();;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An empty result, as when the request is interrupted, calls no callback method at
                // all.
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<String>();
                    List<String> allowPermissions = new ArrayList<String>();
                    for (int i = 0; i < grantResults.length; i++) {
                      // permissions and grantResults are parallel arrays, so index i pairs each
                      // name with its own outcome.
                      if (grantResults[i] != PackageManager.PERMISSION_GRANTED) { 
                          deniedPermissions.add(permissions[i]);
                      }else {
                          allowPermissions.add(permissions[i]);
                      }
                      
                    }
                    if(deniedPermissions.isEmpty()){
                        if(permissionCallback != null){
                        	permissionCallback.onAllGranted();
                        }else{
                            return;
                        }
                    }else {
                        if(permissionCallback != null){
                            permissionCallback.onDenied(deniedPermissions);
                            permissionCallback.onGranted(allowPermissions);
                        	permissionCallback.onSomeDenied();
                        }else{
                            return;
                        }
                    }
                } 
                break;
            }
        }
    }

}
