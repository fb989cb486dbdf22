package tv.own.owntv.features.live

import tv.own.owntv.core.customize.SectionCustomizations

/** Pairs the context with the section customizations. */
internal infix fun LiveViewModel.Ctx.with(cust: SectionCustomizations): Pair<LiveViewModel.Ctx, SectionCustomizations> =
    this to cust
