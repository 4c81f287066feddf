package d2;

import java.util.List;

import androidx.sqlite.db.SupportSQLiteQuery;

/**
 * Maps a SupportSQLiteQuery argument to a raw List whose element type is unspecified.
 */
public interface RawWorkInfoDao {
    List a(SupportSQLiteQuery p0);
}
