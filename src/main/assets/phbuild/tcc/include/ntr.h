/* Builder headers: the generated C includes this. */
