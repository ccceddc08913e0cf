package com.android.airlink.designsystem.components

/** One particle of ParticleSystem; position, life and alpha change every frame. */
class Particle(
    var x: Float,
    var y: Float,
    val vx: Float,
    val vy: Float,
    var alpha: Float,
    val size: Float,
    var life: Float,
    val maxLife: Float,
)
