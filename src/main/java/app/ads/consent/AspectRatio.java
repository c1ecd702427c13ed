/*
 * Three aspect-ratio constants, Original, TwoThird and OneThird, with no other members.
 */
package app.ads.consent;

public enum AspectRatio {
    Original,
    TwoThird,
    OneThird
}
