package br.com.drabevan.player.auth

/** Categorias de séries via LumiApi. */
internal suspend fun seriesCategories(
    api: LumiApi,
    onProgress: (Int, String) -> Unit,
    root: String,
    encodedUser: String,
    encodedPass: String,
) = api.readCategories(
    endpoint(root, encodedUser, encodedPass, "get_series_categories"),
    13, 17, "Categorias de séries", onProgress,
)
