/*
 * A single shared object that ignores its argument on every call.
 */
package com.example.ui.screens

// Default key provider for list items: yields no key.
private object NullKeyLambda : (Any?) -> Void? {
    override fun invoke(it: Any?): Nothing? = null
}
