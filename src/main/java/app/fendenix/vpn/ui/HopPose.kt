package app.fendenix.vpn.ui

/**
 * Eine Pose: Position und Rotation plus Größe und Deckkraft des Schattens.
 */
private data class HopPose(
    val x: Float,
    val y: Float,
    val rot: Float,
    val shadowScale: Float,
    val shadowAlpha: Float,
)
