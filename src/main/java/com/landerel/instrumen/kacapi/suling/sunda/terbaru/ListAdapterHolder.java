package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Holds on to a screen's list adapter while the cache service is bound. The screens only keep a
 * reference to it and drop it when the cache connection is lost; no member is called on it.
 */
final class ListAdapterHolder {
}
