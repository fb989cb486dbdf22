package tv.own.owntv.features.setup
