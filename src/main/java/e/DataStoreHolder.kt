/*
 * Makes datastore.DataStoreHolder available in package e under the same name.
 */
package e

typealias DataStoreHolder = datastore.DataStoreHolder
