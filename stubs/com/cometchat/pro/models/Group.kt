// Stands in for CometChat's group model.
package com.cometchat.pro.models

class Group
