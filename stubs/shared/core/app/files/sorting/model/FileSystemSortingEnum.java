// Stand-in for the session library's sort model (not served): order by name or size, with or without hidden files.
package shared.core.app.files.sorting.model;

public enum FileSystemSortingEnum {
    Abc_show, Abc_hide, Size_show, Size_hide
}
