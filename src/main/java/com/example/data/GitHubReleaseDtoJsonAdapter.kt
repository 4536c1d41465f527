/*
 * Converts between JSON objects and GitHubReleaseDto for Moshi. fromJson reads five string keys
 * through one shared string adapter and the assets array through a list adapter, and it skips keys
 * it does not know. Each key it sees clears a bit in a mask. When all six keys arrived, it calls
 * the constructor directly; otherwise it calls a cached constructor found by reflection and passes
 * the mask, so absent properties take their declared defaults. toJson writes all six keys in a
 * fixed order and refuses a null value.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GitHubReleaseDtoJsonAdapter(moshi: Moshi) : JsonAdapter<GitHubReleaseDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("tag_name", "name", "body",
      "html_url", "published_at", "assets")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "tag_name")

  /**
   * The parameterized List type lets Moshi build a list adapter that converts each element with
   * whatever adapter it has for GitHubReleaseAssetDto.
   */
  private val listOfGitHubReleaseAssetDtoAdapter: JsonAdapter<List<GitHubReleaseAssetDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      GitHubReleaseAssetDto::class.java), emptySet(), "assets")

  @Volatile
  private var constructorRef: Constructor<GitHubReleaseDto>? = null

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("GitHubReleaseDto").append(')')
  }

  public override fun fromJson(reader: JsonReader): GitHubReleaseDto {
    var tag_name: String? = null
    var name: String? = null
    var body: String? = null
    var html_url: String? = null
    var published_at: String? = null
    var assets: List<GitHubReleaseAssetDto>? = null
    // Bits 0 through 5 match option indexes 0 through 5. A key that holds JSON null throws instead
    // of clearing its bit, so null never reaches a non-null property, and a repeated key
    // overwrites the earlier value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // tag_name
          tag_name =  stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tag_name",
              "tag_name", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // name
          name =  stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // body
          body =  stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // html_url
          html_url =  stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("html_url",
              "html_url", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // published_at
          published_at =  stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("published_at",
              "published_at", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // assets
          assets =  listOfGitHubReleaseAssetDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("assets", "assets", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With the six low bits cleared, the mask is 0xffffffc0. For example, if only tag_name and
    // assets arrive, the mask is 0xffffffde. Bits 1 to 4 stay set, so name, body, html_url and
    // published_at become empty strings from GitHubReleaseDto's defaults.
    if (mask0 == 0xffffffc0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
       return GitHubReleaseDto(
           tag_name!!,
           name!!,
           body!!,
           html_url!!,
           published_at!!,
           assets!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (cached)
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<GitHubReleaseDto> = this.constructorRef ?:
          GitHubReleaseDto::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The argument order must match the parameter types looked up just above, ending with the
      // mask and then null in the marker slot.
      return localConstructor.newInstance(
          tag_name,
          name,
          body,
          html_url,
          published_at,
          assets,
          mask0,
          null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: GitHubReleaseDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("tag_name")
    stringAdapter.toJson(writer, value_.tag_name)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("body")
    stringAdapter.toJson(writer, value_.body)
    writer.name("html_url")
    stringAdapter.toJson(writer, value_.html_url)
    writer.name("published_at")
    stringAdapter.toJson(writer, value_.published_at)
    writer.name("assets")
    // Writes the assets as a JSON array through the same list adapter that fromJson uses for
    // reading.
    listOfGitHubReleaseAssetDtoAdapter.toJson(writer, value_.assets)
    writer.endObject()
  }
}
