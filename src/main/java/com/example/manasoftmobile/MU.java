/*
 * Static helpers for formatting dates and numbers, building SQL and XML text, device identity,
 * dialogs and size animations. context, cur_activity and filesDir are static fields that must be
 * set before the helpers that use them. filesDir decides where ipfilepath points, and Prop uses
 * that path for every device setting. Server-backed checks go through Prop and Connect.
 */
package com.example.manasoftmobile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MU {

    public static Context context;
    public static Activity cur_activity;
    public static File filesDir;
    public static String lastPassName = "";

    public static SimpleDateFormat datehour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat sqldate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static String hourFormat = "HH:mm:ss";

    /**
     * If filesDir is unset, File treats the parent as absent and the path becomes relative to the
     * working directory.
     */
    public static String ipfilepath() {
        return new File(filesDir, "ip.properties").getPath();
    }

    public static String formatDate(Date data, String formato) {
        // A new formatter is made per call, so any pattern can be passed; hourFormat gives text
        // such as 14:05:09.
        return new SimpleDateFormat(formato, Locale.US).format(data);
    }

    // With a dot, as the quantity field parses it back
    public static String format(int decimais, double valor) {
        // Locale.US gives a dot as separator, so format(2, 1.0) returns "1.00".
        return String.format(Locale.US, "%." + decimais + "f", valor);
    }

    public static String format(int decimais, String valor) {
        // A comma decimal is accepted, so "1,5" with 2 decimals gives "1.50". Non-numeric text
        // throws NumberFormatException.
        return format(decimais, Double.parseDouble(valor.replace(",", ".")));
    }

    public static double round(double valor) {
        // Rounds to three decimals; for example, 2.71828 becomes 2718.28, rounds to 2718 and
        // returns 2.718.
        return Math.round(valor * 1000) / 1000.0;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String tag(String valor, String nome) {
        // For example, tag("5", "mesa") gives <mesa>5</mesa>.
        return "<" + nome + ">" + valor + "</" + nome + ">";
    }

    // null for 0 or null, quoted text otherwise
    public static String sqlNull(Object valor) {
        // Only the text is compared, so Integer 0 becomes null, but 0.0 prints as "0.0" and is
        // quoted.
        if (valor == null || valor.toString().equals("0")) return "null";
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; d'agua becomes 'd\'agua'.
        return "'" + valor.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    public static String getMacAd() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Only the interface named wlan0 that has a hardware address counts.
                if (!ni.getName().equalsIgnoreCase("wlan0") || mac == null) continue;
                StringBuilder sb = new StringBuilder();
                // Each byte is written as two uppercase hex digits, joined by colons.
                for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                return sb.toString();
            }
        } catch (Exception e) {
        }
        // This fixed text is returned when no such interface exists or listing fails.
        return "02:00:00:00:00:00";
    }

    // The nickname saved in the settings, else the device's model
    public static String getDeviceName() {
        String apelido = Prop.getIPProp("apelido");
        return isEmpty(apelido) ? Build.MANUFACTURER + " " + Build.MODEL : apelido;
    }

    public static void showMessage(String mensagem, String titulo) {
        try {
            // Any failure while building or showing the dialog is logged instead of thrown.
            new AlertDialog.Builder(context).setTitle(titulo).setMessage(mensagem).setPositiveButton("OK", null).show();
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    public static void printStackTrace() {
        // A new Throwable captures the current call stack, so Logger prints where this was called
        // from.
        Logger.log(new Throwable("Pilha de chamadas"));
    }

    // A scale barcode: the server's cbb* settings say so
    public static boolean verifBalanca(String ean) {
        try {
            // The non-short-circuit & runs all three checks, each reading the prop table. A null
            // or empty ean throws and gives false. With cbbinic 2 and cbbtam 13, a 13-digit code
            // starting with 2 matches when cbbler is true.
            return Prop.getProp("cbbler").equals("true") & ean.substring(0, 1).equals(Prop.getProp("cbbinic"))
                    & ean.length() == Prop.getPropInt("cbbtam");
        } catch (Exception e) {
            return false;
        }
    }

    static void animate(View view, int de, int para, boolean vertical, Runnable depois) {
        ValueAnimator va = ValueAnimator.ofInt(de, para);
        va.setDuration(200);
        va.addUpdateListener(a -> {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // The current value is written into height or width and the params are reapplied, so
            // the view lays out again.
            if (vertical) lp.height = (int) a.getAnimatedValue();
            else lp.width = (int) a.getAnimatedValue();
            view.setLayoutParams(lp);
            // depois waits until the animated fraction reaches 1, the end of the 200 ms run.
            if (depois != null && a.getAnimatedFraction() >= 1) depois.run();
        });
        va.start();
    }

    public static void growVertical(View view, int altura, Runnable depois) {
        // Starts from the height in the layout params, not the measured height.
        animate(view, view.getLayoutParams().height, altura, true, depois);
    }

    public static void shrinkVertical(View view, Runnable depois) {
        animate(view, view.getLayoutParams().height, 0, true, depois);
    }

    public static void growHorizontal(View view, int largura, Runnable depois) {
        animate(view, view.getLayoutParams().width, largura, false, depois);
    }

    public static void shrinkHorizontal(View view, Runnable depois) {
        animate(view, view.getLayoutParams().width, 0, false, depois);
    }
}
