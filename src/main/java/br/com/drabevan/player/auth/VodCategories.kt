package br.com.drabevan.player.auth

/** Categorias de filmes via LumiApi. */
internal suspend fun vodCategories(
    api: LumiApi,
    onProgress: (Int, String) -> Unit,
    root: String,
    encodedUser: String,
    encodedPass: String,
) = api.readCategories(
    endpoint(root, encodedUser, encodedPass, "get_vod_categories"),
    9, 13, "Categorias de filmes", onProgress,
)
