/*
 * Converts PttConfig records to and from a Rust buffer as eight fields laid back to back, with no
 * tag or padding, in one fixed order shared by read, allocationSize and write. Nested values such
 * as the device kind, the optional relay URL and the list of profile overrides are handed to their
 * own converters, so their encoding is defined there.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypePttConfig: FfiConverterRustBuffer<PttConfig> {
    override fun read(buf: ByteBuffer): PttConfig {
        // Constructor arguments are positional, so this read order is the field order of
        // PttConfig; swapping two of the string reads would silently put values into the wrong
        // fields.
        return PttConfig(
            FfiConverterString.read(buf),
            FfiConverterTypeFfiDeviceKind.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: PttConfig) = (
            FfiConverterString.allocationSize(value.displayName)
                + FfiConverterTypeFfiDeviceKind.allocationSize(value.deviceKind)
                + FfiConverterBoolean.allocationSize(value.trustedClock)
                + FfiConverterOptionalString.allocationSize(value.relayUrl)
                + FfiConverterString.allocationSize(value.manufacturer)
                + FfiConverterString.allocationSize(value.model)
                + FfiConverterSequenceString.allocationSize(value.profileOverrides)
                + FfiConverterUInt.allocationSize(value.meshLinkMtuDefault)
            )

    override fun write(value: PttConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.displayName, buf)
        FfiConverterTypeFfiDeviceKind.write(value.deviceKind, buf)
        FfiConverterBoolean.write(value.trustedClock, buf)
        FfiConverterOptionalString.write(value.relayUrl, buf)
        FfiConverterString.write(value.manufacturer, buf)
        FfiConverterString.write(value.model, buf)
        FfiConverterSequenceString.write(value.profileOverrides, buf)
        FfiConverterUInt.write(value.meshLinkMtuDefault, buf)
    }
}
