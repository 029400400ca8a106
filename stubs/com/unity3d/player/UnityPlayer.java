package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's player. UnitySendMessage prints each message and keeps it in
 * messages, where the example and the tests read what the game would have received.
 */
public class UnityPlayer {
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Nothing reaches a GameObject here, unlike Unity, where the named method on that object
     * receives the message.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
        messages.add(message);
    }
}
