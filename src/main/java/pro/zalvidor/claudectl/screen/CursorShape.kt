package pro.zalvidor.claudectl.screen

// A cursor image as ARGB pixels, with its hotspot.
class CursorShape(val width: Int, val height: Int, val hotX: Int, val hotY: Int, val argb: IntArray)
