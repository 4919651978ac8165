package com.ralvenex.myco.movement;

/**
 * State changes of a {@link MovementServiceConnection}, passed on from its {@link android.content.ServiceConnection}
 * callbacks.
 */
interface MovementConnectionListener {

    void onBindingDied();

    void onNullBinding();

    void onServiceConnected();

    void onServiceDisconnected();
}
