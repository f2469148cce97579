package ir.tapsell.sdk.report;

/**
 * Has no fields. DeviceInfo attaches a fresh instance on every collect.
 */
public class ExtraData {
}
