/*
 * Mutable pair of title and subtitle strings, either of which may be null.
 */
package com.brideto.app.core.models

class ModelProperties(var title: String?, var subtitle: String?)
