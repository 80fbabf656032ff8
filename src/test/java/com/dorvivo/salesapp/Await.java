/*
 * Static helpers that block the test thread while the app works on its own threads, each bounded
 * at 20 seconds. answer and rejection read a plugin call's future, and answer's timed get throws
 * TimeoutException after 20 seconds. ended joins named threads and until polls a condition; both
 * return quietly on timeout, leaving the next assertion to notice.
 */
package com.dorvivo.salesapp;

import com.getcapacitor.JSObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Waits for what the app does on its own threads: a plugin call's answer, or a state. */
final class Await {

    private Await() {}

    static JSObject answer(CompletableFuture<JSObject> call) throws Exception {
        return call.get(20, TimeUnit.SECONDS);
    }

    /** The reject message, or null when the call resolved. */
    static String rejection(CompletableFuture<JSObject> call) throws Exception {
        try {
            answer(call);
            return null;
        } catch (ExecutionException e) {
            return e.getCause().getMessage();
        }
    }

    /** Waits for the app's threads of that name to end. */
    static void ended(String thread) throws InterruptedException {
        // Only threads alive at this moment are joined; a thread started afterwards is not waited
        // for.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join(20000);
    }

    /**
     * Checks the condition every 20 ms until it holds or the deadline passes.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
    }
}
