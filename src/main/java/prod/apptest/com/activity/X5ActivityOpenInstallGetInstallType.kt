/*
 * Declares a Gson type token for parsing JSON into a string-keyed map.
 */
package prod.apptest.com.activity

import com.google.gson.reflect.TypeToken

class X5ActivityOpenInstallGetInstallType : TypeToken<Map<String?, Any?>>() {
}
