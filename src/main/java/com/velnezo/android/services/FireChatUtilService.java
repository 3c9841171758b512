/*
 * Static helpers that drive ChatService from activities and keep online status in Firebase. The
 * start and stop helpers and stopRoom first check whether ChatService is running. They then start
 * it, or bind to it and call into the live instance once connected: stopSelf ends it, stopNotify
 * silences one member, and marking every member turns notifications back on. Each helper keeps its
 * ServiceConnection in a static field and unbinds the previous one before binding again.
 * updateUserStatus writes the own user's online flag and time, and its ListMembers overload marks
 * stale members offline.
 */
package com.velnezo.android.services;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.velnezo.android.config.Config;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.ChatMember;
import com.velnezo.android.model.ListMembers;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class FireChatUtilService {
    /**
     * Connection shared by stopServiceFireChat and stopRoom; each unbinds the previous one before
     * replacing it.
     */
    private static ServiceConnection connectionServiceFireChatForDestroy;
    private static ServiceConnection connectionServiceFireChatForStart;

    /**
     * Matches ChatService by class name in getRunningServices; on Android O and later that list
     * holds only the caller's own services, which still covers ChatService.
     */
    public static boolean isServiceFireChatRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ChatService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bind uses BIND_NOT_FOREGROUND and no auto-create flag, so it only connects to a service
     * that is already running. Once connected it asks ChatService to stop itself, and
     * ChatService's onDestroy then removes its listeners.
     */
    public static void stopServiceFireChat(Context context, boolean isNotifPage) {
        if (isServiceFireChatRunning(context)) {
            Intent serviceIntent = new Intent(context, ChatService.class);
            if (connectionServiceFireChatForDestroy != null) {
                context.unbindService(connectionServiceFireChatForDestroy);
            }
            connectionServiceFireChatForDestroy = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    ((ChatService.LocalBinder) binder).getService().stopSelf();
                }

                public void onServiceDisconnected(ComponentName name) {}
            };
            context.bindService(serviceIntent, connectionServiceFireChatForDestroy, Context.BIND_NOT_FOREGROUND);
        }
    }

    /**
     * Silences one member: once bound, stopNotify(id) sets that member's mark to false in
     * ChatService, so its next incoming message re-arms instead of notifying.
     */
    public static void stopRoom(Context context, final String id) {
        if (isServiceFireChatRunning(context)) {
            Intent serviceIntent = new Intent(context, ChatService.class);
            if (connectionServiceFireChatForDestroy != null) {
                context.unbindService(connectionServiceFireChatForDestroy);
                connectionServiceFireChatForDestroy = null;
            }
            connectionServiceFireChatForDestroy = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    ((ChatService.LocalBinder) binder).getService().stopNotify(id);

                }

                public void onServiceDisconnected(ComponentName name) {}
            };
            context.bindService(serviceIntent, connectionServiceFireChatForDestroy, Context.BIND_NOT_FOREGROUND);
        }
    }

    /**
     * If ChatService is not running, startService launches it and onCreate builds the listeners
     * with all marks unset. Otherwise this binds and sets every member's mark to true, so each
     * member's next message notifies, which undoes earlier stopRoom calls.
     */
    public static void startServiceFireChat(Context context) {
        if (!isServiceFireChatRunning(context)) {
            context.startService(new Intent(context, ChatService.class));
        } else {
            if (connectionServiceFireChatForStart != null) {
                context.unbindService(connectionServiceFireChatForStart);
            }
            connectionServiceFireChatForStart = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    ChatService.LocalBinder b = (ChatService.LocalBinder) binder;
                    for (ChatMember member : b.getService().listMember.getListMember()) {
                        b.getService().mapMark.put(member.id, true);
                    }
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };
            context.bindService(new Intent(context, ChatService.class), FireChatUtilService.connectionServiceFireChatForStart, Context.BIND_NOT_FOREGROUND);
        }
    }

    /**
     * Runs only with a network and a non-empty saved username. It writes isOnline true and then
     * the current time, as two separate setValue calls under users/<username>/status.
     * ChatService's timer calls this on every tick.
     */
    public static void updateUserStatus(Context context) {
        if (isNetworkConnected(context)) {
            final String userName = new SharedPreference(context).getString(Config.USERNAME);
            if (!userName.equals("")) {
                FirebaseDatabase.getInstance().getReference()
                        .child("users")
                        .child(userName)
                        .child("status")
                        .child("isOnline")
                        .setValue(true);
                FirebaseDatabase.getInstance().getReference()
                        .child("users")
                        .child(userName)
                        .child("status")
                        .child("timestamp")
                        .setValue(System.currentTimeMillis());
            }
        }
    }

    /**
     * Reads users/<id>/status once for each member. If that status says online but its timestamp
     * is older than Config.TIME_TO_OFFLINE ms, it writes isOnline false. Example: with now at
     * 100000 and a timestamp of 40000 the gap is 60000, so any TIME_TO_OFFLINE below 60000 marks
     * the member offline.
     */
    public static void updateUserStatus(Context context, ListMembers listMembers) {
        if (isNetworkConnected(context)) {
            for (ChatMember member : listMembers.getListMember()) {
                final String memberId = member.id;
                FirebaseDatabase.getInstance().getReference()
                        .child("users")
                        .child(memberId)
                        .child("status")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A member with no status node is skipped entirely.
                                if (dataSnapshot.getValue() != null) {
                                    HashMap status = (HashMap) dataSnapshot.getValue();
                                    // Expects isOnline as Boolean and timestamp as Long; a missing
                                    // isOnline throws on unboxing, and a missing timestamp leaves
                                    // the member online.
                                    boolean isOnline = (Boolean) status.get("isOnline");
                                    if (isOnline) {
                                        Long timeLastOnline = (Long) status.get("timestamp");
                                        if (timeLastOnline != null && System.currentTimeMillis() - timeLastOnline > Config.TIME_TO_OFFLINE) {
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child("users")
                                                    .child(memberId)
                                                    .child("status")
                                                    .child("isOnline")
                                                    .setValue(false);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        }
    }

    /**
     * Counts any non-null active network info as connected; if the lookup throws, it returns true,
     * so status writes still go ahead.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
        } catch (Exception e) {
            return true;
        }
    }

}
