package br.com.drabevan.player.domain
