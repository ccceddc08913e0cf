package com.android.airlink.designsystem.theme

// Lower camel case spellings some files import; each is the same colour as above.
val accentBlue get() = AccentBlue
val accentCyan get() = AccentCyan
val accentPink get() = AccentPink
val accentPurple get() = AccentPurple
val textPrimary get() = TextPrimary
val textSecondary get() = TextSecondary
val glassSurface get() = GlassSurface
val glassBorder get() = GlassBorder
