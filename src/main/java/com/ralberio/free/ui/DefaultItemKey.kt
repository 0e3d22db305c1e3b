/*
 * Key function that always returns null, whatever item it is given.
 */
package com.ralberio.free.ui

private object DefaultItemKey : Function1<Any?, Void?> {
   override fun invoke(index: Any?): Void? {
      return null
   }
}
