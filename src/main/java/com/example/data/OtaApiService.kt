/*
 * Retrofit interface for update checks. Each call takes an absolute URL through @Url, and each
 * returns a Response so callers can check HTTP status before using the body. The three GitHub
 * calls send default Accept, User-Agent and API-version headers, which callers can override.
 */
package com.example.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

interface OtaApiService {

    @GET
    suspend fun getManifest(@Url url: String): Response<OtaManifestDto>

    /**
     * Returns the raw body without conversion, so only the status or raw text is read.
     */
    @GET
    suspend fun checkGitHubRepo(
        @Url url: String,
        @Header("Accept") accept: String = "application/vnd.github+json",
        @Header("User-Agent") userAgent: String = "Spendles-Android-OTA",
        @Header("X-GitHub-Api-Version") apiVersion: String = "2022-11-28",
    ): Response<ResponseBody>

    @GET
    suspend fun getGitHubLatestRelease(
        @Url url: String,
        @Header("Accept") accept: String = "application/vnd.github+json",
        @Header("User-Agent") userAgent: String = "Spendles-Android-OTA",
        @Header("X-GitHub-Api-Version") apiVersion: String = "2022-11-28",
    ): Response<GitHubReleaseDto>

    /**
     * Returns a list of releases, unlike the single object from getGitHubLatestRelease.
     */
    @GET
    suspend fun getGitHubReleases(
        @Url url: String,
        @Header("Accept") accept: String = "application/vnd.github+json",
        @Header("User-Agent") userAgent: String = "Spendles-Android-OTA",
        @Header("X-GitHub-Api-Version") apiVersion: String = "2022-11-28",
    ): Response<List<GitHubReleaseDto>>
}
