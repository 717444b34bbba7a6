/*
 * Receives a task's outcome: whether its request succeeded, and the response text.
 */
package eu.zalvania.lab.ntmwrapp.device.tasks

fun interface BaseTaskCallback {

    fun onFinished(successful: Boolean, result: String)

}
