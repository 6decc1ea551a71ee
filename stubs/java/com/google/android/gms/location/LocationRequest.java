// Stand-in for Google Play services' LocationRequest: a request with the default settings (the app sets none).
package com.google.android.gms.location;

public class LocationRequest {
}
