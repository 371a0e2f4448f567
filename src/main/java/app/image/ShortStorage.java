package app.image;

// Marker type used only to select an overload.

interface ShortStorage { }
