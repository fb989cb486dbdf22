package tv.own.owntv.player
