/*
 * Each call to create builds one new instance of every import action and returns them as an
 * immutable list.
 */
package org.zendedex.features.url.mindmapmode;

import java.util.List;

import org.zendedex.core.ui.AZendeDexAction;

/**
 * The map actions of this package, in menu order.
 */
public final class ImportActions {
	private ImportActions() {
	}

	public static List<AZendeDexAction> create() {
		return List.of(new ImportFolderAction(), new ImportContentAction(), new ImportCommentsAction(), new LinkTableRangeAction());
	}
}
