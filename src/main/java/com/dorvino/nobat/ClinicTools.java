/*
 * Exposes native helpers to the web layer as a Capacitor plugin. It checks that the installed
 * package's signer and bundled web assets match SHA-256 values held in ReleaseIntegrity, and it
 * sets up notification permission, the channel and the push token. It also opens the share sheet,
 * calendar or maps, or moves the app to the background. Each method answers the web caller by
 * resolving or rejecting its PluginCall. messageRegistration rejects while notifications are off,
 * so callers reach it after enableMessageNotifications.
 */
package com.dorvino.nobat;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.security.MessageDigest;

@CapacitorPlugin(
    name = "ClinicTools",
    permissions = {
        @Permission(
            alias = "messageNotifications",
            strings = Manifest.permission.POST_NOTIFICATIONS
        )
    }
)
public class ClinicTools extends Plugin {
    // Must equal ClinicMessageService.CHANNEL, since both places create and use this channel.
    private static final String MESSAGE_CHANNEL = "clinic_messages";

    // Produces lowercase hex with two digits per byte. For example, b&255 turns byte -1 into 255,
    // printed as "ff", so the output can be compared directly with the stored hex strings.
    private static String hex(byte[] bytes){
        StringBuilder result=new StringBuilder();
        for(byte b:bytes)result.append(String.format("%02x",b&255));
        return result.toString();
    }

    // Returns "" when the single signer and every listed web asset match their SHA-256 hashes, otherwise the kind of issue.
    static String integrityIssue(Context context,String signer,String[] paths,String[] hashes){
        // Any exception becomes check_unavailable rather than a pass, for example a missing asset
        // or HASHES shorter than PATHS. If HASHES is longer, the extra entries are ignored.
        try{
            Signature[] signatures;
            // From Android 9 the signing-certificate info is read; older versions fall back to the
            // deprecated signatures field.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                signatures=context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo.getApkContentsSigners();
            }else{
                @SuppressWarnings("deprecation") Signature[] legacy=context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES
                ).signatures;
                signatures=legacy;
            }
            // A package with zero or several signers fails here even if one of them matches. Asset
            // hashing starts only after the signer passes.
            String output=signatures.length==1&&hex(
                MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())
            ).equals(signer)?"":"signature_mismatch";
            if(!output.isEmpty())return output;
            // One 16 KiB buffer is reused for every file, while each asset gets a fresh digest so
            // that hashes don't carry over between files.
            byte[]buffer=new byte[16384];
            for(int index=0;index<paths.length;index++){
                MessageDigest digest=MessageDigest.getInstance("SHA-256");
                // Paths are resolved under public/ in the APK assets. The stream is closed even
                // when reading throws.
                try(InputStream stream=context.getAssets().open("public/"+paths[index])){
                    int read;
                    while((read=stream.read(buffer))!=-1)digest.update(buffer,0,read);
                }
                // The first mismatching file stops the scan, and the result does not say which
                // file it was.
                if(!hex(digest.digest()).equals(hashes[index]))return "asset_mismatch";
            }
            return "";
        }catch(Exception failure){
            return "check_unavailable";
        }
    }

    @PluginMethod
    public void checkIntegrity(PluginCall call){
        // The hashing runs inside execute rather than inline. The result gives ok, kind (empty
        // when ok) and a fixed version string.
        execute(()->{
            JSObject output=new JSObject();
            String issue=integrityIssue(
                getContext(),
                ReleaseIntegrity.SIGNER,
                ReleaseIntegrity.PATHS,
                ReleaseIntegrity.HASHES
            );
            output.put("ok",issue.isEmpty());
            output.put("kind",issue);
            output.put("version","2.9");
            call.resolve(output);
        });
    }

    @PluginMethod
    public void enableMessageNotifications(PluginCall call){
        // Runtime notification permission exists only from Android 13. On older versions, or when
        // it is already granted, the callback is invoked directly.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && getPermissionState("messageNotifications")!=PermissionState.GRANTED){
            requestPermissionForAlias("messageNotifications",call,"messagePermissionResult");
        }else{
            messagePermissionResult(call);
        }
    }

    @PermissionCallback
    private void messagePermissionResult(PluginCall call){
        // A null call leaves no one to answer, so nothing is reported.
        if(call==null)return;
        JSObject output=new JSObject();
        // This reports the app-level notification switch, not the permission state, so it is false
        // after a denial or when the user has disabled the app's notifications.
        output.put("enabled",NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(output);
    }

    @PluginMethod
    public void messageRegistration(PluginCall call){
        // While notifications are off, no channel is created and no token is fetched.
        if(!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()){
            call.reject("Notification permission is disabled");
            return;
        }
        NotificationManager manager=getContext().getSystemService(NotificationManager.class);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            manager.createNotificationChannel(new NotificationChannel(
                MESSAGE_CHANNEL,
                "پیام‌های مطب",
                NotificationManager.IMPORTANCE_DEFAULT
            ));
        }
        // The token arrives asynchronously. The call stays pending until the task completes, then
        // resolves with the token or rejects if the fetch failed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task->{
            if(!task.isSuccessful()){
                call.reject("Firebase registration unavailable");
                return;
            }
            JSObject output=new JSObject();
            output.put("token",task.getResult());
            call.resolve(output);
        });
    }

    @PluginMethod
    public void showMessageNotification(PluginCall call){
        // Posts the same fixed notification a push message would, ignoring any arguments in the
        // call.
        ClinicMessageService.showNotification(getContext());
        call.resolve();
    }

    @PluginMethod
    public void shareInvitation(PluginCall call){
        String message=call.getString("text","");
        // A missing text defaults to empty and is rejected, as is anything over 2000 characters.
        if(message.isEmpty() || message.length()>2000){
            call.reject("متن دعوت معتبر نیست.");
            return;
        }
        Intent request=new Intent(Intent.ACTION_SEND);
        request.setType("text/plain");
        request.putExtra(Intent.EXTRA_TEXT,message);
        try{
            // The chooser shows the picker every time instead of going straight to a default share
            // app.
            getActivity().startActivity(Intent.createChooser(request,"معرفی به دوستان"));
            call.resolve();
        }catch(ActivityNotFoundException failure){
            call.reject("برنامه‌ای برای اشتراک‌گذاری پیدا نشد.");
        }
    }

    @PluginMethod
    public void closeApp(PluginCall call){
        // Passing true moves the task back from any activity; the app keeps running rather than
        // finishing.
        getActivity().moveTaskToBack(true);
        call.resolve();
    }

    @PluginMethod
    public void addCalendar(PluginCall call){
        // title has a default, but start and end are required millisecond times. For example,
        // start 1000 with end 1000 is rejected because end must be strictly later.
        String title=call.getString("title","نوبت مطب");
        Long start=call.getLong("start");
        Long end=call.getLong("end");
        if(start==null || end==null || end<=start){
            call.reject("زمان نوبت معتبر نیست.");
            return;
        }
        // ACTION_INSERT opens the calendar app's editor prefilled; resolve only means the editor
        // opened, not that the event was saved.
        Intent request=new Intent(Intent.ACTION_INSERT,Events.CONTENT_URI);
        request.putExtra(Events.TITLE,title);
        request.putExtra(Events.EVENT_LOCATION,call.getString("location",""));
        request.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,start);
        request.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,end);
        try{
            getActivity().startActivity(request);
            call.resolve();
        }catch(ActivityNotFoundException failure){
            call.reject("برنامهٔ تقویم سازگار روی گوشی پیدا نشد.");
        }
    }

    @PluginMethod
    public void openMap(PluginCall call){
        String url=call.getString("url","");
        // A non-empty url takes precedence, and address is then ignored.
        if(!url.isEmpty()){
            Uri route=Uri.parse(url);
            // Only https links to these two exact hosts pass. An http link, another host such as
            // maps.google.com, or a relative url with a null scheme is rejected.
            boolean allowed="https".equals(route.getScheme()) && ("maps.app.goo.gl".equals(route.getHost()) || "www.google.com".equals(route.getHost()));
            if(!allowed){
                call.reject("لینک نقشه معتبر نیست.");
                return;
            }
            try{
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,route));
                call.resolve();
            }catch(ActivityNotFoundException failure){
                call.reject("برنامهٔ نقشه یا مرورگر پیدا نشد.");
            }
            return;
        }
        String address=call.getString("address","");
        // A missing address defaults to empty and is rejected, as is anything over 1000
        // characters.
        if(address.isEmpty()||address.length()>1000){
            call.reject("آدرس معتبر نیست.");
            return;
        }
        try{
            // The address is encoded so spaces and & stay inside q. Without a geo handler, the web
            // search below is tried.
            Intent geo=new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q="+Uri.encode(address)));
            getActivity().startActivity(geo);
            call.resolve();
        }catch(ActivityNotFoundException failure){
            try{
                getActivity().startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/search/?api=1&query="+Uri.encode(address))
                ));
                // The call resolves after whichever launch succeeds and rejects only when both the
                // geo and web intents find no handler.
                call.resolve();
            }catch(ActivityNotFoundException alternative){
                call.reject("برنامهٔ نقشه یا مرورگر روی گوشی پیدا نشد.");
            }
        }
    }
}
