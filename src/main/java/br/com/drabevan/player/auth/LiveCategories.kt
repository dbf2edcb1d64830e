package br.com.drabevan.player.auth

/** Categorias de canais ao vivo via LumiApi. */
internal suspend fun liveCategories(
    api: LumiApi,
    onProgress: (Int, String) -> Unit,
    root: String,
    encodedUser: String,
    encodedPass: String,
) = api.readCategories(
    endpoint(root, encodedUser, encodedPass, "get_live_categories"),
    5, 9, "Categorias de canais", onProgress,
)
