/*
 * Converts between JSON objects and GitHubReleaseAssetDto for Moshi. fromJson walks the object's
 * keys and reads name, browser_download_url and size through the shared string and long adapters.
 * It records which keys arrived in a bitmask, then builds the object with the plain constructor if
 * all three arrived, or otherwise with a constructor found by reflection that fills in the missing
 * ones. toJson writes all three fields back in a fixed order and refuses a null value.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GitHubReleaseAssetDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<GitHubReleaseAssetDto>() {
  /**
   * The index of each name here is what selectName returns, so cases 0, 1 and 2 below, and the bit
   * each one clears, depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "browser_download_url",
      "size")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "size")

  /**
   * Volatile makes a constructor cached by one thread visible to the others.
   */
  @Volatile
  private var constructorRef: Constructor<GitHubReleaseAssetDto>? = null

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("GitHubReleaseAssetDto").append(')')
  }

  public override fun fromJson(reader: JsonReader): GitHubReleaseAssetDto {
    var name: String? = null
    var browser_download_url: String? = null
    var size: Long? = 0L
    // Starts with all bits set. Reading a key clears its bit: bit 0 for name, bit 1 for
    // browser_download_url and bit 2 for size. A key that holds JSON null throws instead of
    // clearing its bit, and a repeated key overwrites the earlier value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // name
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // browser_download_url
          browser_download_url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("browser_download_url", "browser_download_url", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // size
          size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, if only name and size arrive, the mask is -1 with bits 0 and 2 cleared, which
    // is 0xfffffffa and not 0xfffffff8. The else branch then runs with bit 1 still set, and that
    // bit tells the constructor to supply the default for browser_download_url.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
       return GitHubReleaseAssetDto(
          name = name!!,
          browser_download_url = browser_download_url!!,
          size = size!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (cached)
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<GitHubReleaseAssetDto> = this.constructorRef ?:
          GitHubReleaseAssetDto::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The arguments must follow the parameter list looked up above: the three fields, then the
      // mask, then null in the marker slot.
      return localConstructor.newInstance(
          name,
          browser_download_url,
          size,
          mask0,
          null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: GitHubReleaseAssetDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("browser_download_url")
    stringAdapter.toJson(writer, value_.browser_download_url)
    writer.name("size")
    longAdapter.toJson(writer, value_.size)
    writer.endObject()
  }
}
