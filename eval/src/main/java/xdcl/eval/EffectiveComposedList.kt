package xdcl.eval

/** A list-kind composed effective value. */
data class EffectiveComposedList(
  val elements: List<CompositionElement>,
  val removed: List<RemovedElement>,
  override val type: ResolvedType,
  override val loc: Int,
  override val endLoc: Int,
  override val windowClip: WindowClip? = null,
  // Whether the config wrote a remove, and where (-1 when it did not):
  override val configWroteRemove: Boolean = false,
  override val configRemoveLoc: Int = -1,
  override val configRemoveEndLoc: Int = -1,
) : EffectiveComposition, EffectiveSequence {
  /**
   * Views over elements rather than copies, so values and origins stay index-aligned with
   * elements: position i in each is the same element.
   */
  override val values: List<EffectiveValue> get() = MappedValueView(elements) { it.value }
  override val origins: List<CompositionOrigin> get() = MappedValueView(elements) { it.provenance.origin }
}
