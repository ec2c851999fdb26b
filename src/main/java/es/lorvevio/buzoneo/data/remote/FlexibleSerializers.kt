package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive

/** The text of a JSON number or string; null for a JSON null. */
private fun Decoder.flexibleText(): String? {
    val element = (this as JsonDecoder).decodeJsonElement()
    return if (element is JsonNull) null else element.jsonPrimitive.content
}

@OptIn(ExperimentalSerializationApi::class)
private fun Encoder.encodeFlexible(value: Any?) {
    if (value == null) encodeNull() else encodeString(value.toString())
}

/** Reads a JSON number or string as String; always writes a string. */
object FlexibleStringSerializer : KSerializer<String> {
    override val descriptor = PrimitiveSerialDescriptor("FlexibleString", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): String = decoder.flexibleText().orEmpty()
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}

/** As [FlexibleStringSerializer], with null allowed. */
object FlexibleNullableStringSerializer : KSerializer<String?> {
    override val descriptor = PrimitiveSerialDescriptor("FlexibleNullableString", PrimitiveKind.STRING).nullable
    override fun deserialize(decoder: Decoder): String? = decoder.flexibleText()
    override fun serialize(encoder: Encoder, value: String?) = encoder.encodeFlexible(value)
}

/** Reads a JSON number or numeric string as Int (decimals are truncated); anything else is null. */
object FlexibleNullableIntSerializer : KSerializer<Int?> {
    override val descriptor = PrimitiveSerialDescriptor("FlexibleNullableInt", PrimitiveKind.STRING).nullable
    override fun deserialize(decoder: Decoder): Int? = decoder.flexibleText()?.toDoubleOrNull()?.toInt()
    override fun serialize(encoder: Encoder, value: Int?) = encoder.encodeFlexible(value)
}
