/*
 * Immutable value holding a license state: whether it is active, the device code, an optional
 * expiry, license id and customer, and a reason. equals, hashCode and toString all cover the six
 * fields in the same order.
 */
package license;

import java.util.Objects;

public final class Status {
    public final boolean active;
    public final String deviceCode;
    /**
     * Boxed so that an unknown expiry can be null, and the two-argument constructor leaves it
     * null.
     */
    public final Long expiresAtEpochSeconds;
    public final String licenseId;
    public final String customer;
    public final String reason;

    // Inactive status carrying only the device code and a reason
    public Status(String deviceCode, String reason) {
        this(false, deviceCode, null, null, null, reason);
    }

    public Status(boolean active, String deviceCode, Long expiresAtEpochSeconds, String licenseId, String customer,
            String reason) {
        this.active = active;
        this.deviceCode = deviceCode;
        this.expiresAtEpochSeconds = expiresAtEpochSeconds;
        this.licenseId = licenseId;
        this.customer = customer;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Status) {
                Status other = (Status) o;
                // Objects.equals lets two null optional fields count as equal.
                if (active == other.active && Objects.equals(deviceCode, other.deviceCode)
                        && Objects.equals(expiresAtEpochSeconds, other.expiresAtEpochSeconds)
                        && Objects.equals(licenseId, other.licenseId) && Objects.equals(customer, other.customer)
                        && Objects.equals(reason, other.reason)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields together with multiplier 31: active true starts at 1231 * 31 = 38161,
        // and false starts at 1237 * 31 = 38347.
        int result = Boolean.hashCode(active) * 31;
        result = (deviceCode.hashCode() + result) * 31;
        // Null optional fields add 0 before the next multiply.
        result = (result + (expiresAtEpochSeconds == null ? 0 : expiresAtEpochSeconds.hashCode())) * 31;
        result = (result + (licenseId == null ? 0 : licenseId.hashCode())) * 31;
        result = (result + (customer != null ? customer.hashCode() : 0)) * 31;
        // reason is added last, with no trailing multiply.
        return reason.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Status(active=" + active + ", deviceCode=" + deviceCode + ", expiresAtEpochSeconds="
                + expiresAtEpochSeconds + ", licenseId=" + licenseId + ", customer=" + customer + ", reason=" + reason
                + ")";
    }
}
