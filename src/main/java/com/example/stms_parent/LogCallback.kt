/*
 * Receives the result of an asynchronous OkHttp log upload and only writes it to logcat: a failure
 * as an error with its exception, a response as a debug line with its body and status.
 */
package com.example.stms_parent

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class LogCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("LogToGoogleSheet", "Failed to send log", e)
    }
    override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body?.string() ?: "No body"
        Log.d("LogToGoogleSheet", "Response: $responseBody, Success: ${response.isSuccessful}, Code: ${response.code}")
        // Close the response to avoid leaking resources
        response.close()
    }
}
