/*
 * Saves the preview setting; turning it off also stops the preview.
 */
package tv.own.owntv.features.home

fun applyPreviewEnabled(vm: HomeViewModel, previewEnabled: Boolean) {
    vm.setPreviewEnabled(previewEnabled)
    if (!previewEnabled) vm.stopPreview()
}
