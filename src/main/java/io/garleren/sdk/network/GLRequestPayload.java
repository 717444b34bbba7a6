package io.garleren.sdk.network;

import android.content.Context;

import io.garleren.sdk.utils.GLSystemInformation;

/**
 * Body of the audience request. Location fields stay null, and are left out of the JSON, when no
 * location is known.
 */
public class GLRequestPayload {

    /**
     * A primitive, so it is always sent: 0 unless it is set.
     */
    public int decimals;
    public Long ftime;
    public Double lat;
    public Double lon;
    public Float speed;
    public Float course;

    public String advertId;
    public boolean advertIdEnabled;
    public boolean locationEnabled;
    public String deviceName;
    public int connectionType;
    public String apiVersion;

    /**
     * These values are copied from GLSystemInformation when the payload is built, so later changes
     * there don't reach this payload.
     */
    public GLRequestPayload(Context context) {
        advertId = GLSystemInformation.advertId;
        advertIdEnabled = GLSystemInformation.advertIdEnabled;
        locationEnabled = GLSystemInformation.locationEnabled;
        deviceName = GLSystemInformation.getDeviceName();
        connectionType = GLSystemInformation.getConnectionType(context);
        apiVersion = GLSystemInformation.getApiVersion();
    }
}
