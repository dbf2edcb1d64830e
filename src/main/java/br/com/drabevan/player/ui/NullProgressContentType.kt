/*
 * Maps any RemoteProgress to null, giving a content-type function that never tells items apart.
 */
package br.com.drabevan.player.ui

import br.com.drabevan.player.auth.RemoteProgress

private object NullProgressContentType : (RemoteProgress) -> Nothing? {
    override fun invoke(progress: RemoteProgress): Nothing? {
        return null
    }
}
