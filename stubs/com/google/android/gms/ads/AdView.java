// Stand-in for the ad SDK's AdView, which MainActivity only declares as a field.
package com.google.android.gms.ads;

public class AdView {
}
