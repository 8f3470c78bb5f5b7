// Stand-in for Cloud Firestore's QueryDocumentSnapshot: one document's id and JSON fields.
package com.google.firebase.firestore

import org.json.JSONObject
import java.lang.reflect.Method

class QueryDocumentSnapshot internal constructor(val id: String, internal val data: JSONObject) {

    /**
     * Creates [clazz] with its no-argument constructor and fills it through its setters by field
     * name ("name" -> setName, "isArchived" -> setIsArchived). Fields without a fitting setter are
     * skipped.
     */
    fun <T> toObject(clazz: Class<T>): T {
        val obj = clazz.getDeclaredConstructor().newInstance()
        for (field in data.keys()) {
            val setterName = "set" + field.replaceFirstChar { it.uppercaseChar() }
            val raw = data.get(field)
            for (setter in clazz.methods.filter { it.name == setterName && it.parameterTypes.size == 1 }) {
                val arg = convert(raw, setter) ?: continue
                setter.invoke(obj, arg.value)
                break
            }
        }
        return obj
    }

    private class Arg(val value: Any?)

    /** The JSON value as the setter's parameter type, or null when it does not fit. */
    private fun convert(raw: Any, setter: Method): Arg? {
        val type = setter.parameterTypes[0]
        if (raw == JSONObject.NULL) return if (type.isPrimitive) null else Arg(null)
        return when {
            raw is Number && (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) -> Arg(raw.toInt())
            raw is Number && (type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType) -> Arg(raw.toLong())
            raw is Number && (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) -> Arg(raw.toDouble())
            raw is Number && (type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType) -> Arg(raw.toFloat())
            raw is Boolean && (type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType) -> Arg(raw)
            type.isInstance(raw) -> Arg(raw)
            else -> null
        }
    }
}
