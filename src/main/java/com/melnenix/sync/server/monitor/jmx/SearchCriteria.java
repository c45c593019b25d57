/*
 * Describes a query filter as a tree in which each node holds a left side, an Operator and a right
 * side, and either side may itself be a node. getWhere turns the tree into a SQL WHERE fragment
 * with ? placeholders, and getValues returns the bound values in the same order as the
 * placeholders. A ready-made where string and values can instead be given to the constructor,
 * which skips tree rendering. Ordering fields and free-form properties are carried alongside the
 * filter. The clause is built on the first call to getWhere or getValues and then cached, so the
 * tree must be complete before either is called.
 */
package com.melnenix.sync.server.monitor.jmx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class SearchCriteria implements Serializable {
	private static final long serialVersionUID = 1L;

	// members
	private Object left;
	/**
	 * Must be set whenever left or right is set, because rendering calls it without a null check.
	 */
	private Operator opp;
	/**
	 * A nested SearchCriteria renders as a sub-clause. Any other non-null value becomes one bound
	 * ? parameter, and null adds nothing, which is what IS_NULL and IS_NOT_NULL expect.
	 */
	private Object right;

	/**
	 * Cached clause. While it is null, getWhere builds it from left, opp and right. Once set it is
	 * never rebuilt, so later setter calls do not change it.
	 */
	private String where;
	/**
	 * getWhere replaces this with a fresh list and then with a read-only wrapper, so its entries
	 * match the placeholders of the current where.
	 */
	private List<Object> values = new ArrayList<Object>();
	
	/**
	 * Kept apart from the where clause. getOrderBy hands out this same list, so changes made by
	 * callers show up here.
	 */
	private final List<OrderBy> orderby = new ArrayList<OrderBy>();
	/**
	 * Properties is a Hashtable, so a null key or value passed to setProperty throws
	 * NullPointerException.
	 */
	private final Properties properties = new Properties();
	
	// constructors
	public SearchCriteria() {
		/* Nothing to do */
	}

	public SearchCriteria(String where, Object[] values, String[] orderByFields, Boolean[] orderByAscending) {
		this(where, values, orderByFields, orderByAscending, null);
	}
	
	public SearchCriteria(String where, Object[] values, String[] orderByFields, Boolean[] orderByAscending,
			Properties properties) {
		this.where = where;
		// Arrays.asList gives a fixed-size list backed by the array and throws
		// NullPointerException when values is null. When where is non-null, getWhere keeps this
		// list as it is.
		this.values = Arrays.asList(values);
		final boolean bothArraysNotNull = (orderByFields != null) && (orderByAscending != null);
		final boolean oneArrayNotNull = (orderByFields != null) || (orderByAscending != null);
		// Pairs are added in index order. For example, fields {CREATED, ID} with {false, true}
		// give CREATED descending, then ID ascending. Both arrays null adds nothing, while one
		// null array or differing lengths throws. A null element in orderByAscending fails when it
		// is unboxed.
		if (bothArraysNotNull && orderByFields.length == orderByAscending.length) {
			for (int i = 0; i < orderByFields.length; i++) {
				this.orderby.add(new OrderBy(orderByFields[i], orderByAscending[i]));
			}
		} else if (oneArrayNotNull) {
			throw new IllegalArgumentException("orderByFields and orderByAscending must be of the same length.");
		}
		if (properties != null) {
			this.properties.putAll(properties);
		}
	}

	// getters and setters
	public Object getLeft() {
		return left;
	}

	public void setLeft(Object left) {
		this.left = left;
	}

	public Object getRight() {
		return right;
	}

	public void setRight(Object right) {
		this.right = right;
	}

	public Operator getOpp() {
		return opp;
	}

	public void setOpp(Operator opp) {
		this.opp = opp;
	}

	public List<OrderBy> getOrderBy() {
		return orderby;
	}

	public void addOrderBy(String field, boolean ascending) {
		orderby.add(new OrderBy(field, ascending));
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public Boolean getBooleanProperty(String key) {
		final Object v = properties.get(key);
		// A missing key reads as false. A stored value that is not a Boolean throws
		// ClassCastException.
		return v != null ? (Boolean) v : Boolean.FALSE;
	}

	public Integer getIntegerProperty(String key, int defaultValue) {
		final Object v = properties.get(key);
		// A missing key gives defaultValue. A stored value that is not an Integer throws
		// ClassCastException, even if it is a numeric String.
		return v != null ? (Integer) v : Integer.valueOf(defaultValue);
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	public synchronized String getWhere() {
		if (where == null) {
			// Starts from an empty list so the values the helper gathers line up with the
			// placeholders in this clause.
			values = new ArrayList<Object>();
			// A criteria with nothing set renders as 1 = 1, which matches every row and binds no
			// values.
			if (getLeft() == null && getOpp() == null && getRight() == null) {
				where = "1 = 1";
			} else {
				where = criteriaToClauseHelper(this, new StringBuilder()).toString();
			}
			// Callers of getValues get a read-only list, and the helper never appends to it again
			// because where is now set.
			values = Collections.unmodifiableList(values);
		}
		return where;
    }
    
    public synchronized List<Object> getValues() {
    	if (this.where == null) {
    		getWhere(); // to trigger the value initialization
    	}
    	return this.values;
    }

    /**
     * Appends the WHERE clause for the given criteria to <code>query</code>.
     * A <code>left</code> or <code>right</code> that is itself a SearchCriteria
     * is expanded recursively; any other right value becomes a <code>?</code>
     * placeholder and its (transformed) value is collected in <code>values</code>.
     */
	private StringBuilder criteriaToClauseHelper(SearchCriteria criteria, StringBuilder query) {
		Object left = criteria.getLeft();
		Operator opp = criteria.getOpp();
		Object right = criteria.getRight();

		StringBuilder leftBuilder = new StringBuilder();
		// The left side is rendered before the right side, so a nested left collects its values
		// first, keeping values in the same order as the ? marks.
		if (left instanceof SearchCriteria) {
			criteriaToClauseHelper((SearchCriteria) left, leftBuilder);
		} else {
			// A non-criteria left is written as raw SQL text padded with spaces and is not bound.
			// A null left is written as the text null.
			leftBuilder.append(' ').append(left).append(' ');
		}

		StringBuilder rightBuilder = new StringBuilder();
		if (right != null) {
			if (right instanceof SearchCriteria) {
				criteriaToClauseHelper((SearchCriteria) right, rightBuilder);
			} else {
				rightBuilder.append(" ? ");
				// For example, RETRIES with GREATER_THAN and 3 renders " RETRIES  >  ? " with
				// values [3]. With CONTAINS and err, the bound value is %err%.
				this.values.add(opp.transformValue(right));
			}
		}
		// opp decides how the two parts join. For AND with nested criteria A and B, the result is
		// (A) AND (B).
		return query.append(opp.apply(leftBuilder, rightBuilder));
	}

	public static class OrderBy implements Serializable {
		private static final long serialVersionUID = 5396425107653038073L;
	
		private final String field;
		private final boolean ascending;
	
		public OrderBy(String field, boolean ascending) {
	        this.field = field;
	        this.ascending = ascending;
        }
		
		public String getField() {
			return field;
		}
	
		public boolean isAscending() {
			return ascending;
		}
	}
	
	/**
	 * The private constructor means only code inside Operator can create operators, so the
	 * constants below are the ones available.
	 */
	public static abstract class Operator implements Serializable {
		private Operator() { /* empty */
		}
	
		/**
		 * Applies the operator to the left and right of the criteria to produce a statement for a SQL WHERE clause
		 */
		protected abstract StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder);
	
		@SuppressWarnings("unused")
		protected String apply(String left, String right) {
			// String form of apply that wraps each side in a builder and returns the rendered
			// text.
			return apply(new StringBuilder(left), new StringBuilder(right)).toString();
		}
	
		/**
		 * Used in conjunction with apply to transform how the search criteria value should be used in the statement. This implementation returns the value.
		 */
		protected Object transformValue(Object value) {
			// Returns the value unchanged. The LIKE-style operators override this to add %
			// wildcards.
			return value;
		}
	
		public static final Operator CONTAINS = new Operator() {
			
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" LIKE ").append(rightBuilder);
			}
	
			@Override
			protected Object transformValue(Object value) {
				// abc becomes %abc%, which matches abc anywhere in the column.
				return new StringBuilder("%").append(value.toString()).append('%').toString();
			}
		};
	
		public static final Operator ENDS_WITH = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" LIKE ").append(rightBuilder);
			}
			
			@Override
			protected Object transformValue(Object value) {
				// abc becomes %abc, which matches values ending in abc.
				return new StringBuilder("%").append(value.toString()).toString();
			}
		};
	
		public static final Operator EQUAL_TO = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" = ").append(rightBuilder);
			}
		};
	
		public static final Operator GREATER_THAN = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" > ").append(rightBuilder);
			}
		};
	
		public static final Operator GREATER_THAN_OR_EQUAL_TO = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" >= ").append(rightBuilder);
			}
		};
	
		public static final Operator IN = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" IN ").append(rightBuilder);
			}
		};
	
		public static final Operator IS_NOT_NULL = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				// rightBuilder is ignored, so right must be null. A non-null right would still add
				// a bound value with no ? in the clause.
				return leftBuilder.append(" IS NOT NULL");
			}
		};
	
		public static final Operator IS_NULL = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" IS NULL");
			}
		};
	
		public static final Operator LESS_THAN = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" < ").append(rightBuilder);
			}
		};
	
		public static final Operator LESS_THAN_OR_EQUAL_TO = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" <= ").append(rightBuilder);
			}
		};
	
		public static final Operator NOT = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" NOT (").append(rightBuilder).append(')');
			}
		};
	
		public static final Operator NOT_CONTAINS = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" NOT LIKE ").append(rightBuilder);
			}
	
			@Override
			protected Object transformValue(Object value) {
				return new StringBuilder("%").append(value.toString()).append('%').toString();
			}
		};
	
		public static final Operator NOT_ENDS_WITH = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" NOT LIKE ").append(rightBuilder);
			}
			
			@Override
			protected Object transformValue(Object value) {
				return new StringBuilder("%").append(value.toString()).toString();
			}
		};
	
		public static final Operator NOT_EQUAL_TO = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" <> ").append(rightBuilder);
			}
		};
	
		public static final Operator NOT_GREATER_THAN = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				// Builds a new builder and wraps the whole comparison in NOT ( ... ) rather than
				// switching to <=.
				return new StringBuilder("NOT (").append(leftBuilder).append(" > ").append(rightBuilder).append(')');
			}
		};
	
		public static final Operator NOT_IN = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" NOT IN ").append(rightBuilder);
			}
		};
	
		public static final Operator NOT_LESS_THAN = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				// Expressed directly as >= instead of wrapping < in NOT.
				return leftBuilder.append(" >= ").append(rightBuilder);
			}
		};
	
		public static final Operator NOT_STARTS_WITH = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" NOT LIKE ").append(rightBuilder);
			}
			
			@Override
			protected Object transformValue(Object value) {
				// abc becomes abc%, and NOT LIKE then rejects values starting with abc.
				return new StringBuilder(value.toString()).append('%').toString();
			}
		};
	
		public static final Operator STARTS_WITH = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return leftBuilder.append(" LIKE ").append(rightBuilder);
			}
	
			@Override
			protected Object transformValue(Object value) {
				return new StringBuilder(value.toString()).append('%').toString();
			}
		};

		public static final Operator CONTAINS_IGNORE_CASE = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				// UPPER is applied to both sides, so the match ignores case. The % wildcards added
				// by transformValue are unaffected by UPPER.
				return new StringBuilder(" UPPER(").append(leftBuilder).append(") LIKE UPPER(").append(rightBuilder)
						.append(')');
			}
			
			@Override
			protected Object transformValue(Object value) {
				return new StringBuilder("%").append(value.toString()).append('%').toString();
			}
		};

		public static final Operator NOT_CONTAINS_IGNORE_CASE = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return new StringBuilder(" UPPER(").append(leftBuilder).append(") NOT LIKE UPPER(").append(rightBuilder)
						.append(')');
			}
			
			@Override
			protected Object transformValue(Object value) {
				return new StringBuilder("%").append(value.toString()).append('%').toString();
			}
		};

		public static final Operator EQUAL_TO_IGNORE_CASE = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				// There is no transformValue override, so the value is bound unchanged and
				// compared after UPPER on both sides.
				return new StringBuilder(" UPPER(").append(leftBuilder).append(") = UPPER(").append(rightBuilder)
						.append(')');
			}
		};

		public static final Operator NOT_EQUAL_TO_IGNORE_CASE = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return new StringBuilder(" UPPER(").append(leftBuilder).append(") <> UPPER(").append(rightBuilder)
						.append(')');
			}
		};
		
		public static final Operator AND = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				// Each side is put in parentheses, so a nested OR inside AND keeps its grouping.
				return new StringBuilder("(").append(leftBuilder).append(')').append(" AND ").append('(')
						.append(rightBuilder).append(')');
			}
		};
	
		public static final Operator OR = new Operator() {
			@Override
			protected StringBuilder apply(StringBuilder leftBuilder, StringBuilder rightBuilder) {
				return new StringBuilder("(").append(leftBuilder).append(')').append(" OR ").append('(')
						.append(rightBuilder).append(')');
			}
		};
	
	}

}
