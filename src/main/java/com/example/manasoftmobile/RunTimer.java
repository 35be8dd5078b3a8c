package com.example.manasoftmobile;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

// Runs a task once after a delay on the main thread; a newer call of the same name replaces the pending one
public class RunTimer {

    static Handler handler;
    static HashMap<String, Runnable> pendentes = new HashMap<>();

    public static void setupTimer() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static void setTimer(String nome, long ms, Runnable r) {
        Runnable antigo = pendentes.remove(nome);
        if (antigo != null) handler.removeCallbacks(antigo);
        Runnable novo = new Runnable() {
            @Override
            public void run() {
                pendentes.remove(nome);
                r.run();
            }
        };
        pendentes.put(nome, novo);
        handler.postDelayed(novo, ms);
    }
}
