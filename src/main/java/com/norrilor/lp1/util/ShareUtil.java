/*
 * Opens another app by package name: when the package is installed its launch intent is started,
 * otherwise a store page for it is opened in the first activity that handles the market scheme.
 */
package com.norrilor.lp1.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class ShareUtil {

    public static final String TAG = "ShareUtil";
    /**
     * 打开指定包名的应用，未安装时跳转到应用市场
     */
    public static void openAppByBundleId(Context context, String bundleId) {
        boolean isAppExist = checkApkExist(context, bundleId);//检测,bundleId应用是否存在
        if (isAppExist) {
            // 存在则打开要打开的应用
            PackageManager packageManager = context.getPackageManager();
            // Null when the package has no launchable activity, in which case nothing is started.
            Intent resolveIntent = packageManager.getLaunchIntentForPackage(bundleId);
            if (resolveIntent != null) {
                // Needed because the context need not be an Activity, and starting an activity
                // from any other context requires a new task.
                resolveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//注意
                context.startActivity(resolveIntent);
            }
        } else {
            //没有安装要跳转的应用 ,调用应用市场打开，并且下载这个应用
            openInAppMarket(context, bundleId);
        }
    }

    /**
     * 检测要显示的应用是否被安装
     *
     * @param context 上下文
     * @param apkName 要显示的apk包名
     * @return true表示存在，false表示不存在
     */
    public static boolean checkApkExist(Context context, String apkName) {
        // A null or empty name returns false without asking the package manager.
        if (StringUtils.isEmpty(apkName))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(apkName, PackageManager.GET_UNINSTALLED_PACKAGES);
            LogUtils.i("存在这个包");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.i("不存在这个包");
            return false;
        }
    }

    /**
     * 应用市场下载，调用应用市场的动作（Intent.ACTION_VIEW）和传递的数据为（market://details?id=" + appPkg）。
     */
    public static void openInAppMarket(Context context, String appPkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=");
        intent.setData(uri);
        // Resolves the id-less store URI only to find which installed app handles it.
        List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        LogUtils.e(TAG, "openInMarket  market://details?id=" + appPkg);
        try {
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setData(Uri.parse("market://details?id=" + appPkg));
            //在指定的应用市场中下载打开
            in.setPackage(infoList.get(0).activityInfo.packageName);
            context.startActivity(in);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast("没有找到对应的应用市场");
        }
    }
}
