/*
 * Collects search conditions as display entries, each a label mapped to one or more text values.
 * Every add method skips empty input, turns the key into a label through toLabel, and stores the
 * values. Ids are turned into text by converter objects passed in: StringConverter subclasses give
 * one name per id, and AggregateConverter subclasses group names under a project key, with a
 * LabelProvider naming each group. Entries keep insertion order, and a repeated label overwrites
 * the earlier values in place.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.DateRange;
import jp.co.cyrera.backlog.dto.NumberRange;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeDef;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Namable;
import jp.co.cyrera.backlog.entity.Version;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 渡された検索条件から検索条件のハッシュマップを作成する。<br>
 * 文字列などの単一の値をキーに対応するようにするのが基本だが、<br>
 * 日付範囲のように複雑な型についてはメソッドごとに対応づけ方をカスタマイズしている。<br>
 *
 */
class QueryStringMapBuilder {
	/** 内部で保持しているハッシュマップ */
	// NOTE keyはString、valueはString[]固定
	private Map<String, String[]> m = new LinkedHashMap<String, String[]>();
	/** テキスト取得用プロバイダ。 */
	private TextProvider textProvider;
	/** 各キーを取得するテキストを変更するためのフラグ。デフォルトはtrue。 */
	private boolean useText;

	/** コンストラクタ。 */
	public QueryStringMapBuilder(TextProvider textProvider) {
		this.textProvider = textProvider;
		this.useText = true;
	}

	/** 作成したマップを返す。 */
	Map<String, String[]> get() {
		// Returns the live map, not a copy, so adds made after get still show in it.
		return this.m;
	}

	/** 各キーに対応するテキストを取得するかどうかのフラグ。デフォルトはtrue。 */
	void setUseText(boolean useText) {
		// Labels are resolved when each add runs, so this must be set before the adds it should
		// affect. false uses the raw keys and lets textProvider be null.
		this.useText = useText;
	}

	/**
	 * 指定のキーで文字列の値を追加する。空文字列の場合は追加しない。<br>
	 */
	QueryStringMapBuilder add(String key, String str) {
		if (StringUtils.isNotEmpty(str)) {
            // A single-element array, matching the String[] values the map holds.
            m.put(toLabel(key), new String[] { str });
		}
		return this;
	}


	/**
	 * IDの配列をconverterで文字列に変換して、指定のキーで追加する。<br>
	 */
	QueryStringMapBuilder add(String key, Integer[] array, StringConverter converter) {
		if (!ArrayUtils.isEmpty(array)) {
			// Values keep the input array's length and order, with unresolvable ids as empty
			// strings.
			final String[] values = converter.convert(array);
			m.put(toLabel(key), values);
		}
		return this;
	}

	/**
	 * IDの配列をconverterで集計キーごとにまとめ、<br>
	 * 集計キーからlabelProviderで引いたラベルをキーに「キー(ラベル)」の形で付けて追加する。<br>
	 */
	QueryStringMapBuilder add(String key, Integer[] array, AggregateConverter converter, LabelProvider labelProvider) {
		if (!ArrayUtils.isEmpty(array)) {
			// One map entry per group key, in first-seen order. For example, key text "Category"
			// with groups 3 and 7 labelled "A" and "" gives "Category(A)" and "Category". Groups
			// with empty labels produce the same label, and the later one overwrites the earlier.
			Map<Integer, List<String>> convert = converter.convert(array);
			for (Map.Entry<Integer, List<String>>entry: convert.entrySet()) {
				String suffix = labelProvider.getLabel(entry.getKey());
				String label = toLabel(key);
				if (StringUtils.isNotEmpty(suffix)) {
					label = label + "(" + suffix + ")";
				}
				List<String> values = entry.getValue();
				m.put(label, values.toArray(new String[values.size()]));
			}
		}
		return this;
	}

	/**
	 * 指定のキーでDateRangeを持つデータを追加する<br>
	 *
	 * 値は「開始 - 終了」の形式になり、未指定の側は空文字列になる。
	 */
	QueryStringMapBuilder add(String key, DateRange range) {
		// Written only if at least one bound is set. A missing bound becomes empty text, so a
		// range with only an end gives " - " followed by the formatted end.
		if ((range != null) && (range.getBegin() != null || range.getEnd() != null)) {
			// A new formatter per call, since SimpleDateFormat keeps mutable state.
			DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
			String begin = formatString(formatter, range.getBegin());
			String end = formatString(formatter, range.getEnd());
			StringBuilder sb = new StringBuilder();
			sb.append(begin).append(" - ").append(end);
			m.put(toLabel(key), new String[] { sb.toString() });
		}
		return this;
	}

	QueryStringMapBuilder add(String key, NumberRange range) {
		if ((range != null) && (range.getBegin() != null || range.getEnd() != null)) {
			// Same "begin - end" layout as the date range, formatted with the number format from
			// NumericAttributeDef.
			NumberFormat formatter = NumericAttributeDef.getFormat();
			String begin = formatString(formatter, range.getBegin());
			String end = formatString(formatter, range.getEnd());
			StringBuilder sb = new StringBuilder();
			sb.append(begin).append(" - ").append(end);
			m.put(toLabel(key), new String[] { sb.toString() });
		}
		return this;
	}

	/**
	 * フォーマットを介して文字列化する。ターゲットがnullの場合は空文字列にする。
	 *
	 * @param format
	 *            フォーマッター
	 * @param obj
	 *            フォーマット対象
	 * @return 結果
	 */
	String formatString(Format format, Object obj) {
		return (obj == null) ? "" : format.format(obj);
	}

	/**
	 * 指定キーをハッシュマップに利用するキーにする。キーは固定値に対するプロパティ名なので、<br>
	 * useTextがTrueなら該当テキストの値を返す。textProviderがnullなら例外を出す。<br>
	 * useTextがfalseならキー情報をそのまま利用する。<br>
	 *
	 * @param key
	 *            変換対象のキー
	 * @return 変換後のキー
	 */
	String toLabel(String key) {
		return useText ? textProvider.getText(key) : key;
	}


	/**
	 * IDを文字列に変換するロジックを単体で実装して、引数としてaddに渡すための抽象クラス<br>
	 * 一つのIDにつき一つの値に変換する場合。
	 */
	abstract static class StringConverter {
		/**
		 * 利用側。無効な値の場合はnullを返すよう実装する
		 */
		abstract String convert(Integer id);

		/**
		 * 配列の各IDを変換する。nullになった値は空文字列にする。
		 */
		String[] convert(final Integer[] array) {
			// One slot per input id, so an array of three ids gives three strings even when some
			// fail to resolve.
			final String[] ret = new String[array.length];
			int len = array.length;

			for (int i = 0; i < len; i++) {
				final String value = convert(array[i]);
				ret[i] = (value != null) ? value : "";
			}
			return ret;
		}
	}

	/**
	 * 無効な値の場合は空文字にする
	 */
	abstract static class NamableConverter extends StringConverter {
		/**
		 * 無効な値の場合はnullを返すように実装する
		 */
		abstract Namable toNamable(final Integer id);

		@Override
		public String convert(final Integer id) {
			final Namable namable = toNamable(id);
			// A null from toNamable passes on as null, which the array form turns into empty text.
			return (namable != null) ? namable.getName() : null;
		}
	}

	/**
	 * 未設定値を持つ項目につき、未設定値のIDに対しては指定のラベルを返す。<br>
	 */
	abstract static class UnsetConverter extends NamableConverter {
		Integer id;
		String label;

		public UnsetConverter(Integer id, String label) {
			this.id = id;
			this.label = label;
		}

		@Override
		public String convert(final Integer id) {
			// The argument is the receiver of equals, so a null element in the input array throws
			// NullPointerException. The unset id yields the fixed label without calling toNamable.
			return id.equals(this.id) ? label : super.convert(id);
		}
	}

	/** 集計キーに付けるラベルを返す。 */
	abstract static class LabelProvider {
		abstract String getLabel(final Integer id);
	}

	/**
	 *
	 * IDを集計キーと値に変換するロジックを単体で実装して、引数としてaddに渡す抽象クラス<br>
	 * 一つの集計キーにつき複数の値がまとめられる場合。
	 */
	abstract static class AggregateConverter {
		abstract KeyValue<String> load(final Integer id);

		Map<Integer, List<String>> convert(final Integer[] array) {
			// Grouped by the key of each loaded KeyValue. Ids for which load returns null are
			// dropped, and each key's list keeps input order.
			final Map<Integer, List<String>> ret = new LinkedHashMap<Integer, List<String>>(array.length);
			int len = array.length;

			for (int i = 0; i < len; i++) {
				KeyValue<String> value = load(array[i]);
				if (value != null) {
					final Integer key = value.key;
					List<String> list = ret.get(key);
					if (list == null) {
						list = new ArrayList<String>();
						ret.put(key, list);
					}
					list.add(value.value);
				}
			}
			return ret;
		}
	}

	abstract static class ProjectAggregateConverter extends AggregateConverter {
		abstract KeyValue<String> doLoad(Integer id);

		@Override
		public KeyValue<String> load(Integer id) {
			// load only delegates to doLoad, so UnsetAggregateConverter can intercept the unset id
			// in load while subclasses implement doLoad.
			return doLoad(id);
		}

		protected static KeyValue<String> to(Component value) {
			// Groups by the entity's project id with its name as the value; a null entity maps to
			// null, which convert drops.
			return (value != null) ? new KeyValue<String>(value.getProjectId(), value.getName()) : null;
		}

		protected static KeyValue<String> to(Version value) {
			return (value != null) ? new KeyValue<String>(value.getProjectId(), value.getName()) : null;
		}

		protected static KeyValue<String> to(IssueType value) {
			return (value != null) ? new KeyValue<String>(value.getProjectId(), value.getName()) : null;
		}
	}

	/**
	 * 未設定値を持つプロジェクト毎設定項目につき、<br>
	 * 未設定値のIDはUNSET_IDの集計キーに指定のラベルでまとめる。<br>
	 */
	abstract static class UnsetAggregateConverter extends ProjectAggregateConverter {
		/**
		 * -1 is the group key for the unset value, so the LabelProvider is asked for a label of
		 * -1.
		 */
		static final Integer UNSET_ID = -1;
		Integer id;
		String label;

		public UnsetAggregateConverter(final Integer id, final String label) {
			this.id = id;
			this.label = label;
		}

		@Override
		public KeyValue<String> load(final Integer id) {
			// The stored id is the receiver here, so a null element from the array goes to
			// super.load instead of throwing.
			if (this.id.equals(id)) {
				return new KeyValue<String>(UNSET_ID, label);
			} else {
				return super.load(id);
			}
		}
	}

	/**
	 * Pair of an Integer group key and a value, used by AggregateConverter to bucket names by key.
	 */
	static class KeyValue<T> {
		Integer key;
		T value;

		KeyValue(Integer key, T value) {
			this.key = key;
			this.value = value;
		}
	}

}
