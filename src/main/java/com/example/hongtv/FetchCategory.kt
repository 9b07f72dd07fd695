/*
 * Suspends nothing itself and just forwards the category name to onFetchCategory.
 */
package com.example.hongtv

suspend fun fetchCategory(
    onFetchCategory: (String) -> Unit,
    category: String
) {
    onFetchCategory(category)
}
