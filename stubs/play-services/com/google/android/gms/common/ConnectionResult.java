package com.google.android.gms.common;

/**
 * Stand-in for the Play services class of this name (a host service on the device, not rebuilt):
 * only the type the callers name. Connecting never fails here, so none is ever made.
 */
public final class ConnectionResult {
}
