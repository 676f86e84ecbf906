package air.com.stardoll.access;

import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.views.news.News;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

/**
 * The start: the host's part only. The stub server and the billing stand-in are set up by
 * AppTestBase; this launches AccessActivity as Android does and prints what the screen shows.
 * Run with: mvn -q test -Dtest=StartExample
 */
public class StartExample extends AppTestBase {

	@Test
	public void start() {
		launch();
		ListView news = activity.findViewById(R.id.list);
		waitFor(() -> news != null && news.getAdapter() != null && news.getAdapter().getCount() > 0);
		rows(news); // laying the rows out starts their image downloads; the second lay-out finds them cached
		settle();

		System.out.println("Server:     " + System.getProperty("access.server"));
		System.out.println("Action bar: " + title());
		System.out.println("Drawer open: " + Drawer.getDrawerLayout().isDrawerOpen(Drawer.getDrawerList()));
		System.out.println("Drawer rows:");
		for (View row : rows(Drawer.getDrawerList()))
			System.out.println("  " + texts(row));
		System.out.println("News rows:");
		List<View> rows = rows(news);
		for (int i = 0; i < rows.size(); i++)
			System.out.println("  " + texts(rows.get(i)) + "  (store: " + ((News.ListItem) news.getAdapter().getItem(i)).getModel().getShopName() + ")");
	}

	private static String texts(View v) {
		if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable)
			return "[image " + ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap().getWidth() + " px]";
		if (v instanceof TextView)
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				String t = texts(((android.view.ViewGroup) v).getChildAt(i)).trim();
				if (!t.isEmpty())
					sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		return sb.toString();
	}
}
