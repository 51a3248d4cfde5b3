/*
 * Converts an FfiProvisionResult to and from a ByteBuffer as five values in a fixed order:
 * kitName, deviceName, the groups list of byte arrays, then the optional relayUrl and
 * profileOverride. No tags or names are written, so read, write and allocationSize must list the
 * fields in the same way.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiProvisionResult: FfiConverterRustBuffer<FfiProvisionResult> {
    override fun read(buf: ByteBuffer): FfiProvisionResult {
        return FfiProvisionResult(
            kitName = FfiConverterString.read(buf),
            deviceName = FfiConverterString.read(buf),
            groups = FfiConverterSequenceByteArray.read(buf),
            relayUrl = FfiConverterOptionalString.read(buf),
            profileOverride = FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: FfiProvisionResult) = (
            FfiConverterString.allocationSize(value.kitName) +
            FfiConverterString.allocationSize(value.deviceName) +
            FfiConverterSequenceByteArray.allocationSize(value.groups) +
            FfiConverterOptionalString.allocationSize(value.relayUrl) +
            FfiConverterOptionalString.allocationSize(value.profileOverride)
    )

    /**
     * Writes each field in the order read takes them; groups goes through
     * FfiConverterSequenceByteArray, which handles the whole list of byte arrays as one value.
     */
    override fun write(value: FfiProvisionResult, buf: ByteBuffer) {
        FfiConverterString.write(value.kitName, buf)
        FfiConverterString.write(value.deviceName, buf)
        FfiConverterSequenceByteArray.write(value.groups, buf)
        FfiConverterOptionalString.write(value.relayUrl, buf)
        FfiConverterOptionalString.write(value.profileOverride, buf)
    }
}
