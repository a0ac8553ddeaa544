package k.a.a.a;

import androidx.recyclerview.widget.DefaultItemAnimator;

/** Stand-in kept under its obfuscated name: the item animator of chained-host lists. */
public class b extends DefaultItemAnimator {
}
