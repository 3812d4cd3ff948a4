/* Builder runtime: linked into the game module. */
