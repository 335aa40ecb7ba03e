/*
 * Declares a Gson type token for reading a JSON list of Domain objects.
 */
package prod.apptest.com

import com.google.gson.reflect.TypeToken

import prod.apptest.com.api.modal.Domain

class AppTestAppDomainRouteType : TypeToken<List<Domain>>() {
}
